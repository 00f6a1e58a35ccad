/*
 * Backs a multiple-choice list of reminder times for one event. Row titles, minute offsets and
 * checked flags are parallel arrays indexed by list position. Checking "None" at index 0 clears
 * every other row, and checking any other row clears "None". Rows whose alert time has already
 * passed get a cover, each tap calls the listener, and getSelectedValues reads the choice back as
 * minute offsets.
 */
package com.evlevik.localguide.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evlevik.localguide.R;
import com.evlevik.localguide.app.LocalGuideApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertsAdapter extends ArrayAdapter<String> {

    static class ViewHolder {
        CheckBox checkBox;
        TextView title;
        View cover;
        int position;
    }

    /**
     * Each title matches the offset at the same index in alertValues; both arrays have nine
     * entries.
     */
    private String[] alertTitles = new String[] { "None", "At start of event", "5 minutes before", "15 minutes before", "30 minutes before",
            "1 hour before", "2 hours before", "1 day before", "2 days before" };

    /**
     * Minutes before the event start; -1 stands for the None row.
     */
    private int[] alertValues = new int[] { -1, 0, 5, 15, 30, 60, 60 * 2, 60 * 24, 60 * 24 * 2 };

    /**
     * Sized to the title array; index 1, at start of event, is checked by default.
     */
    private boolean[] checkedPositions;
    private LayoutInflater li;
    private Typeface typeface;
    private AlertSelectedListener listener;
    /**
     * Start time in milliseconds, compared with Date.getTime in getView.
     */
    private long eventStartTime;

    public AlertsAdapter(Context context, long startTime, AlertSelectedListener listener) {
        super(context, R.layout.multichoice_list_item);
        li = LayoutInflater.from(context);
        typeface = ((LocalGuideApp) context.getApplicationContext()).getTypeface("Helvetica.ttf");
        this.checkedPositions = new boolean[alertTitles.length];
        this.checkedPositions[1] = true;
        this.listener = listener;
        eventStartTime = startTime;
        // Adding the titles in array order keeps list position i in step with alertValues[i] and
        // checkedPositions[i].
        for (String name : alertTitles) {
            add(name);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = li.inflate(R.layout.multichoice_list_item, null);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.title.setTypeface(typeface);
            holder.cover = convertView.findViewById(R.id.cover);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Disable all alerts older than current date + time;
        Date date = new Date();
        // An alert time has passed when now plus the offset is later than the start. For an event
        // 20 minutes away, "15 minutes before" gives now + 900000 ms, which is still before the
        // start, so the row stays open; "30 minutes before" goes past the start and is covered.
        // The int product peaks at 2880 * 60000 = 172800000, which fits in an int.
        if (date.getTime() + alertValues[position] * 60 * 1000 > eventStartTime) {
            holder.cover.setVisibility(View.VISIBLE);
            // The empty listener makes the cover clickable, so a tap on it does nothing.
            holder.cover.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                }
            });
        } else {
            holder.cover.setVisibility(View.GONE);
        }

        // Stored because views are recycled; the row click reads the current position from the
        // holder.
        holder.position = position;
        holder.title.setText(getItem(position));
        holder.checkBox.setChecked(checkedPositions[position]);
        // The checkbox carries its position as a tag, which its click handler parses back.
        holder.checkBox.setTag(position);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int pos = Integer.parseInt(view.getTag().toString());
                boolean isChecked = ((CheckBox) view).isChecked();
                checkedPositions[pos] = isChecked;
                // Only checking refreshes the list, so boxes that were cleared get redrawn;
                // unchecking changes only this box, which already shows the change.
                if (isChecked) {
                    if (pos == 0) {
                        clearCheckedPositions();
                    } else {
                        checkedPositions[0] = false;
                    }
                    notifyDataSetChanged();
                }
                if (listener != null) {
                    listener.onOnAlertSelected();
                }
            }

        });

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // A row tap flips the flag itself and pushes the new state to the checkbox, then
                // applies the same exclusion as a checkbox tap.
                checkedPositions[holder.position] = !checkedPositions[holder.position];
                holder.checkBox.setChecked(checkedPositions[holder.position]);
                if (checkedPositions[holder.position]) {
                    if (holder.position == 0) {
                        clearCheckedPositions();
                    } else {
                        checkedPositions[0] = false;
                    }
                    notifyDataSetChanged();
                }
                if (listener != null) {
                    listener.onOnAlertSelected();
                }
            }
        });

        return convertView;
    }

    /**
     * Offsets come back in array order: [0] for the default, [-1] when only None is checked, and
     * an empty list when nothing is checked.
     */
    public List<Integer> getSelectedValues() {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < checkedPositions.length; i++) {
            if (checkedPositions[i]) {
                list.add(alertValues[i]);
            }
        }
        return list;
    }

    private void clearCheckedPositions() {
        // Starts at 1 so that None, just checked, stays checked.
        for (int i = 1; i < checkedPositions.length; i++) {
            checkedPositions[i] = false;
        }
    }

    public interface AlertSelectedListener {

        /**
         * Called after every tap on a row or a checkbox, whether it checked or unchecked.
         */
        public void onOnAlertSelected();
    }
}
