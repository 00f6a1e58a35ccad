/*
 * Lists today's events as rows showing the start time and title, capped at three or four rows
 * depending on the screen size reported by the application. The 12-hour format prints times such
 * as 02:30 PM. Views are recycled, and their text views are looked up again on each bind.
 */
package com.evlevik.localguide.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlevik.localguide.R;
import com.evlevik.localguide.app.LocalGuideApp;
import com.evlevik.localguide.model.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TodayEventsListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private SimpleDateFormat dateFormat;
    private List<Event> items;

    public TodayEventsListAdapter(Context ctx, List<Event> events) {
        super();
        this.context = ctx;
        inflater = LayoutInflater.from(context);
        dateFormat = new SimpleDateFormat("hh:mm a");
        items = events;
    }

    @Override
    public int getCount() {
        // Shows at most the screen-dependent maximum; for example, five events on a large screen
        // give 4 rows, and two events give 2.
        return items.size() >= getMaxEventsCount() ? getMaxEventsCount() : items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the event, as both item and id.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.today_event, null);
        }
        Event e = items.get(i);
        TextView event_start_time = (TextView) view.findViewById(R.id.event_start_time);
        TextView event_title = (TextView) view.findViewById(R.id.event_title);
        event_start_time.setText(dateFormat.format(new Date(e.getStartTime())));
        event_title.setText(e.getEventTitle());
        return view;
    }

    private int getMaxEventsCount() {
        DisplayMetrics dm = ((LocalGuideApp) context.getApplicationContext()).getDisplayMetrics();
        // The smaller limit of 3 applies only when both sides are under 800 pixels; for example,
        // 480×760 gives 3, while 480×800 gives 4 because the height is not under 800.
        return dm.heightPixels < 800 && dm.widthPixels < 800 ? 3 : 4;
    }
}
