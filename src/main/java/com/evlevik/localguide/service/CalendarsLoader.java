/*
 * Rebuilds the stored calendar list from the bundled calendars XML resource. Every calendar tag is
 * written with one shared timestamp, and rows not stamped in that pass are deleted afterwards. The
 * return value reports whether the number of calendars changed.
 */
package com.evlevik.localguide.service;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.evlevik.localguide.R;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Calendar;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class CalendarsLoader {
	private static final String TAG = CalendarsLoader.class
			.getSimpleName();

	public static boolean load(Context context) {
		boolean changed = false;
		XmlResourceParser xml = context.getResources().getXml(R.xml.calendars);
		EventsDatabaseHelper databaseHelper = EventsDatabaseHelper.get(context);
		
        // Taken before loading, for the change check: 5 stored and 6 in the XML gives true, while
        // 5 stored and 5 different ones in the XML gives false.
        int calendarsCounter =  databaseHelper.selectAllCalendars().size();
        int newCalendarsCounter = 0;
        
		try {
			// One timestamp for the whole pass lets deleteExpiredCalendars remove exactly the rows
			// the XML no longer lists.
			long updateTimeMillis = System.currentTimeMillis();
			while (xml.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (xml.getEventType() == XmlResourceParser.START_TAG) {

					if ("calendar".equals(xml.getName())) {
						Calendar calendar = new Calendar();
						calendar.setCalendarId(xml.getAttributeValue(null, "id"));
						calendar.setName(xml.getAttributeValue(null, "name"));
						calendar.setIconName(xml.getAttributeValue(null, "icon"));
						// Boolean parsing gives true only for "true" in any case; a missing or
						// other value leaves the calendar unchecked.
						calendar.setChecked(new Boolean(xml.getAttributeValue(null,
								"checked")));
						
						calendar.setUpdated(updateTimeMillis);
						
						databaseHelper.createCalendar(calendar);
						
						newCalendarsCounter++;
					}

				}
				// Advancing on every event, not only on start tags, is what lets the loop reach
				// END_DOCUMENT.
				xml.next();
			}
			
			// calendars not touched in this pass are removed
			databaseHelper.deleteExpiredCalendars(updateTimeMillis);
			changed = newCalendarsCounter != calendarsCounter;

		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			xml.close();
		}
		
		return changed;
	}
}
