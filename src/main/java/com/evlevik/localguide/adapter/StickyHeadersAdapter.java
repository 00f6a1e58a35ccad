/*
 * Joins several event adapters into one list and gives it sticky day headers. Each position's
 * header comes from the date of the adapter that owns that position, so every piece must be an
 * `AbstractEventsAdapter`. Rows whose owning adapters fall on the same day of year share one
 * header id and so one header. The header shows the day number, full day name and short month name
 * in upper case.
 */
package com.evlevik.localguide.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevik.localguide.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import merge.MergeAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyHeadersAdapter extends MergeAdapter implements StickyListHeadersAdapter{
    private LayoutInflater li;
    private SimpleDateFormat mDayFormatter;
    private SimpleDateFormat mDayOfWeekFormatter;
    private SimpleDateFormat mMonthFormatter;

    public StickyHeadersAdapter(Context ctx) {
        super();
        li = LayoutInflater.from(ctx);
        mDayFormatter = new SimpleDateFormat("dd");
        mDayOfWeekFormatter = new SimpleDateFormat("EEEEEEEEEEEE");
        mMonthFormatter = new SimpleDateFormat("MMM");
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder headerViewHolder;
        if (convertView == null) {
            convertView = li.inflate(R.layout.events_header, null);
            headerViewHolder = new HeaderViewHolder();
            headerViewHolder.day = (TextView) convertView.findViewById(R.id.day);
            headerViewHolder.dayOfWeek = (TextView) convertView.findViewById(R.id.day_of_week);
            headerViewHolder.month = (TextView) convertView.findViewById(R.id.month);
            convertView.setTag(headerViewHolder);
        } else {
            headerViewHolder = (HeaderViewHolder) convertView.getTag();
        }
        // The header shows the owning adapter's date rather than any item's own time, so a block
        // such as the no-events message still gets a header.
        Date date = getDate(position);
        headerViewHolder.day.setText(mDayFormatter.format(date).toUpperCase());
        headerViewHolder.dayOfWeek.setText(mDayOfWeekFormatter.format(date).toUpperCase());
        headerViewHolder.month.setText(mMonthFormatter.format(date).toUpperCase());

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDate(position));
        // Day of year, from 1 to 366, so adapters for the same calendar day group under one
        // header; for example, March 1 in a non-leap year gives 60.
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    private Date getDate(int position) {
        // `MergeAdapter` maps the overall position to the piece adapter that holds it; the cast
        // fails for any piece that is not an `AbstractEventsAdapter`.
        AbstractEventsAdapter adapter = (AbstractEventsAdapter) getAdapter(position);
        return adapter.getDate();
    }

    static class HeaderViewHolder {
        TextView day;
        TextView dayOfWeek;
        TextView month;
    }
}
