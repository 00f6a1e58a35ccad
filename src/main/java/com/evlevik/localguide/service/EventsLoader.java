package com.evlevik.localguide.service;

import android.content.Context;
import android.util.Log;

import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Calendar;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.util.DateTime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsLoader {
	private static final String TAG = EventsLoader.class
			.getSimpleName();

	/**
	 * Fetches one calendar's public feed for the range, then upserts each occurrence. Returns how
	 * many events were newly created. Network and JSON errors propagate so the caller can count
	 * the calendar as failed.
	 */
	public static int loadData(Context context, Calendar calendar,
			long startTime, long endTime) throws IOException, JSONException {

        int newEventsCounter = 0;
		long updateMarker = System.currentTimeMillis();

		EventsDatabaseHelper helper = EventsDatabaseHelper.get(context);
		// Formats times without an offset, in the device's default time zone.
		SimpleDateFormat rfc3339df = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		String url = System.getProperty("localguide.feeds.url", "https://www.google.com/calendar/feeds/")
				+ calendar.getCalendarId() + "/public/full"
				+ "?alt=json" + "&start-min=" + rfc3339df.format(new Date(startTime))
				+ "&start-max=" + rfc3339df.format(new Date(endTime))
				+ "&orderby=starttime&sortorder=ascending"
				+ "&recurrence-expansion-start="
				+ rfc3339df.format(startTime) + "&recurrence-expansion-end="
				+ rfc3339df.format(new Date(endTime))
				+ "&fields=entry(gd:when,gd:where,title,content,link[@rel='alternate'])"
				+ "&singleevents=false";

		Log.d(TAG, "url: " + url);
		
		InputStream eventsStream = new URL(url).openStream();
		Writer writer = new StringWriter();

		char[] buffer = new char[1024];
		Reader reader = new BufferedReader(new InputStreamReader(eventsStream,
				"UTF-8"));
		try {
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			reader.close();
		}

		String result = writer.toString();

		JSONObject feed = new JSONObject(result).getJSONObject("feed");

		// A feed with no entries stores nothing, but this calendar's expired events are still
		// deleted below.
		if (feed.has("entry")) {

			JSONArray entries = feed.getJSONArray("entry");

			for (int k = 0; k < entries.length(); k++) {
				// Entries without times are skipped. An entry with times but no gd$where, content
				// or link throws JSONException, which aborts the whole calendar.
				if (entries.getJSONObject(k).has("gd$when")) {
					Event event = new Event();

					event.setEventTitle(entries.getJSONObject(k)
							.getJSONObject("title").getString("$t"));
					event.setEventLocation(entries.getJSONObject(k)
							.getJSONArray("gd$where").getJSONObject(0)
							.getString("valueString"));
					event.setDescription(entries.getJSONObject(k)
							.getJSONObject("content").getString("$t"));
					event.setLink(entries.getJSONObject(k)
							.getJSONArray("link").getJSONObject(0)
							.getString("href"));
					event.setCalendarId(calendar.getCalendarId());
					
					JSONArray when = entries.getJSONObject(k)
							.getJSONArray("gd$when");

					// One Event object is reused, and each time slot is looked up and stored
					// separately. An entry with 3 slots can create up to 3 rows; a new row starts
					// as no favorite, whatever an earlier slot's stored row was.
					for (int j = 0; j < when.length(); j++) {

						event.setStartTime(getEventStartTime(
								when.getJSONObject(j).getString("startTime"))
								.getTime());
						event.setEndTime(getEventStartTime(
								when.getJSONObject(j).getString("endTime"))
								.getTime());
						
						Event e = helper.eventExists(event);

						if (e != null) {
							event.setId(e.getId());
							// Keeps the row id, the user's favorite flag and its device-calendar ids
							// when the fetched event replaces a stored one.
							event.setFavorite(e.isFavorite());
							event.setDeviceCalendarId(e.getDeviceCalendarId());
							event.setDeviceCalendarEventId(e.getDeviceCalendarEventId());
							event.setDateUpdated(updateMarker);
							helper.updateEvent(event);
						} else {
							event.setFavorite(false);
							event.setDateCreated(updateMarker);
							event.setDateUpdated(updateMarker);
							helper.createEvent(event);
							
							newEventsCounter++;
						}
					}
				}
			}
		}
		

		// Runs after every event of this calendar touched in this call has been stamped with
		// updateMarker; the other calendars' events are left to their own loads.
		helper.deleteExpiredEvents(calendar.getCalendarId(), updateMarker);

		return newEventsCounter;
	}

	/**
	 * Parses both start and end times. It tries the full date-time first, then a plain yyyy-MM-dd
	 * date. Returns null when neither parses.
	 */
	public static Date getEventStartTime(String startTime) {
		Date date = null;
		try {
			DateTime dateTime = DateTime.parseDateTime(startTime);
			date = new Date(dateTime.getValue());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		// fall back to a plain date for all-day events
		if(date == null){
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				date = df.parse(startTime);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		return date;
	}

}
