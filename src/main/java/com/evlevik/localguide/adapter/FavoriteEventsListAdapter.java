/*
 * Shows favourite events in a sticky-header list, with a date header for each group of rows that
 * share the same day of year. Tapping a row opens the event's details. Toggling a row's favourite
 * button clears the event's device-calendar entries, saves it, sends a local broadcast, and then
 * animates away every row with the same link. `animateDismiss` finds the matching positions and
 * collapses the rows that are on screen, and `remove` deletes the items once the animation ends.
 * The list passed in and the list view handed to the constructor are shared state that these steps
 * read and change.
 */
package com.evlevik.localguide.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evlevik.common.util.Env;
import com.evlevik.localguide.R;
import com.evlevik.localguide.activity.EventDetails;
import com.evlevik.localguide.activity.Events;
import com.evlevik.localguide.db.EventsDatabaseHelper;
import com.evlevik.localguide.model.Event;
import com.evlevik.localguide.util.CalendarUtils;
import com.evlevik.localguide.util.Extras;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class FavoriteEventsListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds the caller's list by reference, so `remove` deletes items from that same list.
     */
    private List<Event> items;
    private SimpleDateFormat mDayFormatter;
    private SimpleDateFormat mDayOfWeekFormatter;
    private SimpleDateFormat mMonthFormatter;
    private StickyListHeadersListView listView;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener favoriteClickListener;

    public FavoriteEventsListAdapter(Context ctx, List<Event> events, StickyListHeadersListView listView) {
        super();
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        items = events;
        mDayFormatter = new SimpleDateFormat("dd");
        // Four or more E letters make `SimpleDateFormat` print the full day name, such as
        // "Monday", instead of a short form.
        mDayOfWeekFormatter = new SimpleDateFormat("EEEEEEEEEEEE");
        mMonthFormatter = new SimpleDateFormat("MMM");
        this.listView = listView;
        // Reads the holder that `getView` puts on each row and opens `EventDetails`, passing the
        // event and a Date built from its start time in milliseconds.
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventViewHolder eventViewHolder = (EventViewHolder) view.getTag();
                mContext.startActivity(new Intent(mContext, EventDetails.class).putExtra(Extras.EXTRA_EVENT,
                        eventViewHolder.event).putExtra(Extras.EXTRA_DATE,
                        new Date(eventViewHolder.event.getStartTime())));
            }
        };
        // The button carries its event under R.string.tag_event. The new checked state is stored,
        // the event and its reminders are removed from the device calendar, the calendar ids are
        // reset to 0, and the database is updated. Listeners are then told of the change, and
        // every row sharing the event's link is dismissed.
        favoriteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Event event = (Event) v.getTag(R.string.tag_event);
                event.setFavorite(((ToggleButton) v).isChecked());
                CalendarUtils.removeEventReminder(mContext, event);
                CalendarUtils.removeEvent(mContext, event);
                event.setDeviceCalendarEventId(0);
                event.setDeviceCalendarId(0);
                EventsDatabaseHelper.get(mContext).updateEvent(event);
                EventsDatabaseHelper.get(mContext).updateEventFavorite(event);
                LocalBroadcastManager.getInstance(mContext)
                        .sendBroadcast(new Intent(Events.FAVORITES_CHANGED_BROADCAST));
                animateDismiss(event.getLink());
            }
        };
    }

    /**
     * Sorts the positions and removes them from the highest down, so that no removal shifts an
     * index still waiting to be removed. For example, with [3, 1], 3 is removed first; removing 1
     * first would move the old item 3 to index 2.
     */
    public void remove(List<Integer> positions) {
        Collections.sort(positions);
        for (int i = positions.size() - 1; i >= 0; i--) {
            // The cast to int selects `List.remove(int index)`; passing the Integer would call
            // `remove(Object)` and search for an equal value instead.
            items.remove((int) positions.get(i));
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Event getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the event's own id, so an id stays with its event when rows are removed and
        // positions shift.
        return items.get(i).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventViewHolder eventViewHolder;
        // Inflates the row and looks up its child views only for a new row; recycled rows reuse
        // the holder kept in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.event_item, null);
            eventViewHolder = new EventViewHolder();
            eventViewHolder.title = (TextView) convertView.findViewById(R.id.title);
            eventViewHolder.location = (TextView) convertView.findViewById(R.id.location);
            eventViewHolder.calendarIcon = (ImageView) convertView.findViewById(R.id.calendar_icon);
            eventViewHolder.globalIcon = (ImageView) convertView.findViewById(R.id.global_tag);
            eventViewHolder.description = (TextView) convertView.findViewById(R.id.description);
            // On tablets the description is given six lines.
            if (Env.isTablet(mContext)) {
                eventViewHolder.description.setLines(6);
            }
            eventViewHolder.favorite = (ToggleButton) convertView.findViewById(R.id.btn_favorite);
            convertView.setTag(eventViewHolder);
        } else {
            eventViewHolder = (EventViewHolder) convertView.getTag();
        }
        Event e = items.get(position);
        // Past events get a different selector for the favourite button.
        eventViewHolder.favorite.setBackgroundResource(e.isPast() ? R.drawable.ic_favorite_past_selector :
                R.drawable.ic_favorite_selector);
        eventViewHolder.favorite.setChecked(e.isFavorite());
        // The button carries the bound event, which the shared favourite listener reads back, and
        // the row view under a second tag.
        eventViewHolder.favorite.setTag(R.string.tag_event, e);
        eventViewHolder.favorite.setTag(R.string.tag_view_to_animate, convertView);
        // One listener instance serves every row; it finds the event through the button's tag, so
        // a recycled row always acts on the event it currently shows.
        eventViewHolder.favorite.setOnClickListener(favoriteClickListener);
        eventViewHolder.location.setText(Html.fromHtml(e.constructTimeString() + ", " + e.getEventLocation()));
        eventViewHolder.description.setText(e.getDescription());
        eventViewHolder.title.setText(e.getEventTitle());
        // Looks up the event's calendar in the database each time a row is bound, to choose its
        // icon.
        eventViewHolder.calendarIcon.setImageResource(EventsDatabaseHelper.get(mContext)
                .getCalendarById(e.getCalendarId()).getIconDrawableRecourse(mContext));
        eventViewHolder.globalIcon.setVisibility(e.isGlobal() ? View.VISIBLE : View.INVISIBLE);
        // Keeping the event in the holder lets the row click listener open the event that is shown
        // now, not the one the view was first made for.
        eventViewHolder.event = e;
        convertView.setTag(eventViewHolder);
        convertView.setOnClickListener(itemClickListener);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder headerViewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.events_header, null);
            headerViewHolder = new HeaderViewHolder();
            headerViewHolder.day = (TextView) convertView.findViewById(R.id.day);
            headerViewHolder.dayOfWeek = (TextView) convertView.findViewById(R.id.day_of_week);
            headerViewHolder.month = (TextView) convertView.findViewById(R.id.month);
            convertView.setTag(headerViewHolder);
        } else {
            headerViewHolder = (HeaderViewHolder) convertView.getTag();
        }
        // Each header shows the start date of the event at this position as an upper-case day
        // number, full day name and short month name.
        Event e = getItem(position);
        Date date = new Date(e.getStartTime());
        headerViewHolder.day.setText(mDayFormatter.format(date).toUpperCase());
        headerViewHolder.dayOfWeek.setText(mDayOfWeekFormatter.format(date).toUpperCase());
        headerViewHolder.month.setText(mMonthFormatter.format(date).toUpperCase());

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Event e = getItem(position);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(e.getStartTime()));
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    static class HeaderViewHolder {
        TextView day;
        TextView dayOfWeek;
        TextView month;
    }

    static class EventViewHolder {
        TextView title;
        TextView location;
        ToggleButton favorite;
        TextView description;
        ImageView calendarIcon;
        ImageView globalIcon;
        Event event;
    }

    /**
     * Collects every position, in ascending order, whose event has the given link, so that all
     * rows for one event are dismissed together. It calls equals on each item's link, so every
     * item needs a non-null link.
     */
    private List<Integer> getPositionsToDismiss(String link) {
        List<Integer> positionsToDismiss = new ArrayList<>();
        for (int position = 0; position < getCount(); position++) {
            Event event = items.get(position);
            if (event.getLink().equals(link)) {
                positionsToDismiss.add(position);
            }
        }

        return positionsToDismiss;
    }

    /**
     * Goes only through the rows the list view currently has attached, so off-screen positions
     * give no view to animate.
     */
    private List<View> getVisibleViewsForPositions(Collection<Integer> positions) {
        List<View> views = new ArrayList<>();
        for (int index = 0; index < listView.getListChildCount(); index++) {
            WrapperView wv = (WrapperView) listView.getListChildAt(index);
            int position = listView.getPositionForView(wv);
            if (positions.contains(position)) {
                // `WrapperView` holds a row together with its optional header; only the inner item
                // view is taken, so the header is not collapsed.
                views.add(wv.getItem());
            }
        }
        return views;
    }

    /**
     * Should be called with the link of the deleted event, will perform delete animation and remove the event
     * from adapter items collection.
     *
     * @param link link of the deleted event.
     */
    public void animateDismiss(String link) {
        if (listView == null) {
            throw new IllegalStateException("Call setListView() on this adapter before calling setAdapter()!");
        }
        // Declared final so that the end listener below can remove the same positions after the
        // animation.
        final List<Integer> positionsToDismiss = getPositionsToDismiss(link);
        List<View> viewsToAnimate = getVisibleViewsForPositions(positionsToDismiss);
        // When no matching row is on screen, the items are removed at once with no animation; this
        // also covers a link that matches nothing, where the empty list removes nothing.
        if (viewsToAnimate.isEmpty()) {
            // items not visible no need to animate:
            remove(positionsToDismiss);
        } else {
            // One listener on the whole set removes the items once all animations end:
            List<Animator> animators = new ArrayList<>();
            for (View v : viewsToAnimate) {
                animators.add(createAnimatorForView(v));
            }

            AnimatorSet set = new AnimatorSet();
            // Copies the list into an array for the varargs call to `playTogether`, which runs all
            // the collapses at the same time.
            Animator[] animatorsTmp = new Animator[animators.size()];
            for (int i = 0; i < animatorsTmp.length; i++) {
                animatorsTmp[i] = animators.get(i);
            }
            set.playTogether(animatorsTmp);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    remove(positionsToDismiss);
                }
            });
            set.start();
        }
    }

    /**
     * Shrinks the view's layout height from its current pixel height to 0, for example 120 → 0.
     * The end listener gives back the height the layout had, in the same frame as the set's
     * listener removes the rows, so the view is reused for another event at its full height.
     */
    private Animator createAnimatorForView(final View view) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The current pixel height is where the animation starts, while the layout height, which
        // may be a constant such as wrap content, is saved separately so it can be put back.
        final int originalHeight = view.getHeight();
        final int originalLayoutHeight = lp.height;

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lp.height = originalLayoutHeight;
                view.setLayoutParams(lp);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Writing each animated value into the layout params and setting them again makes
                // the row lay out at the new height on every frame.
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });

        return animator;
    }
}
