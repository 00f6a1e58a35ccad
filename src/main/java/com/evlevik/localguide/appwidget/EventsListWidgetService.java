/*
 * Serves the rows of the events list widget. The factory loads the nearest events, filtered by the
 * show-global-events setting, when it is created and again whenever the widget's data set changes,
 * and it always reports one more row than there are events, the last being a footer. Event rows
 * show title, time and location, favorite and global markers, the calendar icon, and a day header
 * when the day changes. Each event row's fill-in intent carries the event and its start date to
 * the click template set by EventsListWidgetProvider; the footer's carries no extras.
 */
package com.evlevik.localguide.appwidget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evlevik.localguide.R;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.util.AppSettings;
import com.evlevik.localguide.util.Extras;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EventsListWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new EventsListkRemoteViewsFactory(this.getApplicationContext(), intent);
	}

	class EventsListkRemoteViewsFactory implements RemoteViewsFactory {
		private Context context = null;
		private int appWidgetId;
		/**
		 * Starts empty, so getCount reports the single footer row before onCreate loads events.
		 */
		private List<Event> eventsList = new ArrayList<Event>();
		private SimpleDateFormat mDayOfWeekFormatter;

		public EventsListkRemoteViewsFactory(Context context, Intent intent) {
			this.context = context;
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// Formats the day header as a weekday abbreviation plus month/day, upper-cased where
			// it is shown.
			mDayOfWeekFormatter = new SimpleDateFormat("EEE MM/dd");
		}

		@Override
		public int getCount() {
			// For example, three events give four rows: positions 0 to 2 are events and position 3
			// is the footer.
			return eventsList.size() + 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews row;
			// Picks the footer layout for the last position only; the check below on
			// eventsList.size() selects the same row.
			if(position != getCount() - 1) {
				row = new RemoteViews(context.getPackageName(), R.layout.eventslist_appwidget_item);
			} else {
				row = new RemoteViews(context.getPackageName(), R.layout.eventlist_appwidget_footer);
			}

			Intent fillInIntent = new Intent();
			Bundle extras = new Bundle();

			if (position != eventsList.size()) {
				Event event = eventsList.get(position);
				row.setTextViewText(R.id.title, event.getEventTitle());
				row.setTextViewText(R.id.location, Html.fromHtml(event.constructTimeString() + ", " + event.getEventLocation()));
				row.setViewVisibility(R.id.favorite, (event.isFavorite()) ? View.VISIBLE : View.INVISIBLE);
				row.setViewVisibility(R.id.global_tag, (event.isGlobal()) ? View.VISIBLE : View.INVISIBLE);
				row.setTextViewText(R.id.description, event.getDescription());
				row.setImageViewResource(R.id.calendar_icon, EventsDatabaseHelper.get(context).getCalendarById(event.getCalendarId()).getIconDrawableRecourse(context));
				// The header stays hidden unless the checks below find that this event starts a
				// new day.
				row.setViewVisibility(R.id.header, View.GONE);
				
				Date eventStartTime = new Date(event.getStartTime());
				
				if(eventStartTime != null) {
					Calendar dayOfWeek = Calendar.getInstance();
					dayOfWeek.setTime(eventStartTime);

					if(position > 0) {
						// Show a header when the event falls on a different day than the previous one
						Calendar previousDayOfWeek = Calendar.getInstance();
						previousDayOfWeek.setTime(new Date(eventsList.get(position - 1).getStartTime()));
						
						// Compares day of year only; for example, a previous event at 23:00 and
						// this one at 09:00 the next day differ, so this row shows the new day's
						// header.
						if(previousDayOfWeek.get(Calendar.DAY_OF_YEAR) != dayOfWeek.get(Calendar.DAY_OF_YEAR)) {
							row.setViewVisibility(R.id.header, View.VISIBLE);
							row.setTextViewText(R.id.header, mDayOfWeekFormatter.format(eventStartTime).toUpperCase());
						}
					} else { // we need to add a header for the first event
						row.setViewVisibility(R.id.header, View.VISIBLE);
						row.setTextViewText(R.id.header, mDayOfWeekFormatter.format(eventStartTime).toUpperCase());
					}
				}

				extras.putSerializable(Extras.EXTRA_EVENT, eventsList.get(position));
				extras.putSerializable(Extras.EXTRA_DATE, eventStartTime);
			}

			fillInIntent.putExtras(extras);
			row.setOnClickFillInIntent(R.id.root, fillInIntent);
			return row;
		}

		@Override
		public int getViewTypeCount() {
			// The item and footer layouts.
			return 2;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are list positions, so they change when the event list reloads.
			return false;
		}

		@Override
		public void onCreate() {
			eventsList = EventsDatabaseHelper.get(context).selectFilteredNearestEvents(new Date(), (new AppSettings(context)).showGlobalEvents());
		}

		@Override
		public void onDataSetChanged() {
			eventsList = EventsDatabaseHelper.get(context).selectFilteredNearestEvents(new Date(), (new AppSettings(context)).showGlobalEvents());
		}

		@Override
		public void onDestroy() {

		}
	}
}
