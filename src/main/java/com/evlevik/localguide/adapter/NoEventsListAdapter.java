/*
 * Fills an event list with one message row for a date that has no events. The message ends with
 * one of two tappable suggestions. When every calendar is selected and global events are shown,
 * the link opens the screen for submitting an event. Otherwise it opens the calendar filter screen
 * and waits for a result. The date supplies the sticky header for this block when it is merged
 * with other adapters.
 */
package com.evlevik.localguide.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Annotation;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevik.localguide.R;
import com.evlevik.localguide.activity.CalendarsFilterScreen;
import com.evlevik.localguide.activity.Events;
import com.evlevik.localguide.activity.SubmitEventScreen;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.util.AppSettings;

import java.util.Date;

public class NoEventsListAdapter extends AbstractEventsAdapter {

    private Context ctx;
    private LayoutInflater li;
    private Date date;
    private AppSettings appSettings;
    private EventsDatabaseHelper helper;

    @Override
    public Date getDate() {
        return date;
    }

    public NoEventsListAdapter(Context ctx, Date date) {
        super();
        this.ctx = ctx;
        li = LayoutInflater.from(ctx);
        this.date = date;
        appSettings = new AppSettings(ctx);
        helper = EventsDatabaseHelper.get(ctx);
    }

    @Override
    public int getCount() {
        // Always exactly one row, the message.
        return 1;
    }

    @Override
    public Object getItem(int i) {
        // There is no data behind the row, so the position itself serves as both item and id.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = li.inflate(R.layout.no_events_view, null);
        }
        TextView msgView = (TextView) view;
        // Without a link movement method, taps on the `ClickableSpan` would not reach its
        // `onClick`.
        msgView.setMovementMethod(LinkMovementMethod.getInstance());

        StringBuilder msg = new StringBuilder(ctx.getString(R.string.no_events_text));
        // All calendars count as selected when the selected count is at least the total count;
        // only then, and only if global events are shown, is there no filter to suggest removing.
        if (helper.getSelectedCalendarsCount() >= helper.getCalendarsCount() && appSettings.showGlobalEvents()) {
            msg.append(ctx.getString(R.string.no_events_suggest_event));

            SpannableStringBuilder spanText = new SpannableStringBuilder(msg.toString());
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ctx.startActivity(new Intent(ctx, SubmitEventScreen.class));
                }
            };
            setLinkSpan(spanText, R.string.no_events_suggest_event, clickableSpan);

            msgView.setText(spanText, TextView.BufferType.SPANNABLE);
        } else {
            msg.append(ctx.getString(R.string.no_events_remove_filter));

            SpannableStringBuilder spanText = new SpannableStringBuilder(msg.toString());
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ((Activity)ctx).startActivityForResult(new Intent(ctx, CalendarsFilterScreen.class),
                            Events.FILTER_CALENDARS_REQUEST_ID);
                }
            };
            setLinkSpan(spanText, R.string.no_events_remove_filter, clickableSpan);

            msgView.setText(spanText, TextView.BufferType.SPANNABLE);
        }
        return view;
    }

    /**
     * Puts the link on the words that the string resource ending the text marks with an
     * annotation, so the link stays on them when the strings are reworded or translated.
     */
    private void setLinkSpan(SpannableStringBuilder text, int resId, ClickableSpan link) {
        // Needs the resource to carry at least one annotation, and the first one is used. The text
        // must end with this resource's words so the offsets line up. For example, text of length
        // 50 whose last 20 characters are the resource, with the mark at 5–12, gives offset 30 and
        // a link over 35–42.
        Spanned words = (Spanned) ctx.getText(resId);
        Annotation mark = words.getSpans(0, words.length(), Annotation.class)[0];
        int offset = text.length() - words.length();
        text.setSpan(link, offset + words.getSpanStart(mark), offset + words.getSpanEnd(mark),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }
}
