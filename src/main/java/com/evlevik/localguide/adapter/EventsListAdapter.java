/*
 * Turns a list of events for a given date into rows showing title, time and location, description,
 * calendar icon, a global marker and a favorite toggle. Two click listeners are built once in the
 * constructor and shared by every row. They find their data through view tags: the row's
 * ViewHolder for opening details, and the Event stored on the favorite button. The favorite state
 * shown is read from the database helper, so the toggle handler writes to the database before it
 * refreshes the list.
 */
package com.evlevik.localguide.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evlevik.common.util.Env;
import com.evlevik.localguide.R;
import com.evlevik.localguide.activity.EventDetails;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.util.CalendarUtils;
import com.evlevik.localguide.util.Extras;

import java.util.Date;
import java.util.List;

public class EventsListAdapter extends AbstractEventsAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<Event> items;
    /**
     * The date this list was built for; getDate returns it and it is passed to the details screen.
     */
    private Date date;

    public EventsListAdapter(Context ctx, List<Event> items, Date date) {
        this.mContext = ctx;
        this.mInflater = LayoutInflater.from(this.mContext);
        this.items = items;
        this.date = date;
        this.helper = EventsDatabaseHelper.get(mContext);

        eventDetailsClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // Opens EventDetails with the holder's event and this adapter's date as extras.
                mContext.startActivity(new Intent(mContext, EventDetails.class).putExtra(Extras.EXTRA_EVENT, holder.event).putExtra(Extras.EXTRA_DATE,
                        EventsListAdapter.this.date));
            }
        };

        favoriteClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Event event = (Event) view.getTag();
                // The event takes the toggle's new state. Turning it on asks for a calendar
                // through a popup, which needs the context to be an Activity. Turning it off
                // removes the reminder and the device calendar event, then sets both device
                // calendar ids to zero.
                event.setFavorite(((ToggleButton) view).isChecked());
                if (event.isFavorite()) {
                    CalendarUtils.showCalendarSelectionPopup((Activity) mContext, event);
                } else {
                    CalendarUtils.removeEventReminder(mContext, event);
                    CalendarUtils.removeEvent(mContext, event);
                    event.setDeviceCalendarEventId(0);
                    event.setDeviceCalendarId(0);
                }
                // Both writes happen before the refresh, because getView reads the favorite state
                // back from the helper.
                EventsDatabaseHelper.get(mContext).updateEvent(event);
                EventsDatabaseHelper.get(mContext).updateEventFavorite(event);
                EventsListAdapter.this.notifyDataSetChanged();
            }
        };
    }

    private View.OnClickListener eventDetailsClickListener;

    private View.OnClickListener favoriteClickListener;

    private EventsDatabaseHelper helper;

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Event getItem(int index) {
        return this.items.get(index);
    }

    @Override
    public long getItemId(int id) {
        // The row id is the event's id, not its position.
        return this.items.get(id).getId();
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.event_item, null);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.location = (TextView) convertView.findViewById(R.id.location);
            holder.calendarIcon = (ImageView) convertView.findViewById(R.id.calendar_icon);
            holder.globalTag = (ImageView) convertView.findViewById(R.id.global_tag);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            // The tablet line count is set only when a view is first inflated; recycled views keep
            // it.
            if (Env.isTablet(mContext)) {
                holder.description.setLines(6);
            }
            holder.favorite = (ToggleButton) convertView.findViewById(R.id.btn_favorite);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Event event = getItem(index);

        // The checked state comes from the database, not from the Event object.
        holder.favorite.setChecked(helper.isEventFavorite(event));
        holder.favorite.setTag(event);
        holder.favorite.setOnClickListener(favoriteClickListener);

        // The time string and location are parsed as HTML.
        holder.location.setText(Html.fromHtml(event.constructTimeString() + ", " + event.getEventLocation()));
        holder.description.setText(event.getDescription());
        holder.title.setText(event.getEventTitle());
        // The calendar found for the event's calendar id is used without a null check, so the
        // helper must know every event's calendar.
        holder.calendarIcon.setImageResource(EventsDatabaseHelper.get(mContext).getCalendarById(event.getCalendarId())
                .getIconDrawableRecourse(mContext));
        holder.globalTag.setVisibility(event.isGlobal() ? View.VISIBLE : View.INVISIBLE);
        // The holder keeps the current event, so the shared details listener opens the event this
        // recycled view now shows.
        holder.event = event;
        convertView.setOnClickListener(eventDetailsClickListener);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public Date getDate() {
        return date;
    }

    static class ViewHolder {

        TextView title;
        TextView location;
        TextView description;
        ImageView calendarIcon;
        ImageView globalTag;
        ToggleButton favorite;

        Event event;

    }
}
