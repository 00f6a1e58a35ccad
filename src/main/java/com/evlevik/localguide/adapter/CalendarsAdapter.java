/*
 * List adapter for the calendar filter: each row shows a bundled Calendar's icon, name and checked
 * state. A tap on the checkbox or anywhere else on the row flips the flag, saves the Calendar row
 * through EventsDatabaseHelper and calls the listener, so the owning screen learns the filter
 * changed. The Calendar objects of the given list are edited in place.
 */
package com.evlevik.localguide.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevik.localguide.R;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Calendar;

import java.util.List;

/**
 * One row per calendar with its icon, name and checked flag. Toggling a row stores the flag and
 * tells the listener.
 */
public class CalendarsAdapter extends BaseAdapter {

    /**
     * Called after each toggle has already been saved.
     */
    public interface CalendarSelectedListener {
        public void onCalendarSelected();
    }

    private Context context;
    private LayoutInflater inflater;
    private List<Calendar> items;
    private CalendarSelectedListener listener;

    public CalendarsAdapter(Context ctx, List<Calendar> calendars, CalendarSelectedListener listener) {
        this.context = ctx;
        this.inflater = LayoutInflater.from(ctx);
        this.items = calendars;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Calendar getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are the calendars' database ids.
        return items.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused; only a missing row is inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.calendar_list_item, null);
        }
        final Calendar calendar = getItem(i);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(calendar.getIconDrawableRecourse(context));
        ((TextView) view.findViewById(R.id.name)).setText(calendar.getName());
        // Set on every bind, because a recycled row still shows the previous calendar's state.
        checkBox.setChecked(calendar.isChecked());
        // The CheckBox has already flipped itself when its listener runs; a tap on the rest of the
        // row flips it first.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the box's new state rather than negating the model, so the two always
                // agree.
                calendar.setChecked(checkBox.isChecked());
                EventsDatabaseHelper.get(context).updateCalendar(calendar);
                listener.onCalendarSelected();
            }
        });
        // Both listeners are replaced on each bind, so a recycled row acts on the calendar now
        // bound to it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.performClick();
            }
        });
        return view;
    }
}
