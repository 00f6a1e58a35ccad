/*
 * Models one calendar event stored by ORMLite in the events table; the public constants name the
 * columns for both the field annotations and the Cursor factory. Rows arrive through ORMLite or
 * through create, which copies columns out of a Cursor. The description text drives several
 * derived views: a URL and the last hashtag or mention are pulled out by regex, and the short
 * description is the text before the URL or, if there is none, before that tag. Other helpers
 * format the start and end times for display as plain text or HTML.
 */
package com.evlevik.localguide.model;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@DatabaseTable(tableName = "events")
public class Event implements Serializable {

    private static final long serialVersionUID = 2739837180387715293L;
    /**
     * Each constant is both an ORMLite column name and the name create looks up in the Cursor, so
     * renaming one changes the schema and the read path together.
     */
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String DESCRIPTION = "description";
    public static final String EVENT_TITLE = "title";
    public static final String EVENT_LOCATION = "location";
    public static final String DATE_CREATED = "date_created";
    public static final String CALENDAR_ID = "calendarId";
    public static final String FAVORITES = "favorite";
    public static final String LINK = "link";
    public static final String DEVICE_CALENDAR_ID = "device_calendar_id";
    public static final String DEVICE_CALENDAR_EVENT_ID = "device_calendar_event_id";
    public static final String IS_GLOBAL = "is_global";
    public static final String DATE_UPDATED = "date_updated";


    /**
     * Only some columns are copied: date_created, date_updated and is_global are not read, so
     * those fields keep their defaults of 0 and false.
     */
    public static Event create(Cursor c) {
        Event event = new Event();
        event.setId(c.getInt(c.getColumnIndex(BaseColumns._ID)));
        event.setCalendarId(c.getString(c.getColumnIndex(CALENDAR_ID)));
        event.setDescription(c.getString(c.getColumnIndex(DESCRIPTION)));
        event.setEndTime(c.getLong(c.getColumnIndex(END_TIME)));
        event.setStartTime(c.getLong(c.getColumnIndex(START_TIME)));
        event.setEventLocation(c.getString(c.getColumnIndex(EVENT_LOCATION)));
        event.setEventTitle(c.getString(c.getColumnIndex(EVENT_TITLE)));
        // The flag is read as an int: 1 gives true and any other value gives false.
        event.setFavorite(c.getInt(c.getColumnIndex(FAVORITES)) == 1);
        event.setLink(c.getString(c.getColumnIndex(LINK)));
        event.setDeviceCalendarEventId(c.getInt(c.getColumnIndex(DEVICE_CALENDAR_EVENT_ID)));
        event.setDeviceCalendarId(c.getInt(c.getColumnIndex(DEVICE_CALENDAR_ID)));
        return event;
    }

    public String getUrlFromDescription() {
        String url = "";
        Pattern p = Pattern.compile("(http|https)://\\S*|www\\..*\\s.$");
        Matcher m = p.matcher(description);
        if (m.find()) {
            url = m.group(0);
        }
        return url;
    }

    public String getTagFromDescription() {
        String tag = "";
        // The symbol must start the text or follow whitespace. The word after it needs at least
        // one letter or underscore, so "#123" does not match.
        Pattern p = Pattern.compile("(?:(?<=\\s)|^)[#@](\\w*[A-Za-z_]+\\w*)");
        Matcher m = p.matcher(description);

        List<String> tags = new ArrayList<>();
        while (m.find()) {
            tags.add(m.group(0));
        }

        if (tags.size() > 0) {
            tag = tags.get(tags.size() - 1);
        }

        return tag;
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(getUrlFromDescription());
    }

    public boolean hasTag() {
        return !TextUtils.isEmpty(getTagFromDescription());
    }

    public String getShortDescription() {
        String shortDescription;

        if (hasUrl()) {
            shortDescription = description.substring(0, description.indexOf(getUrlFromDescription(), 0));
        } else if (hasTag()) {
            // indexOf finds the first occurrence of the last tag's text, so "#x intro #x" cuts at
            // 0 and gives "".
            shortDescription = description.substring(0, description.indexOf(getTagFromDescription(), 0));
        } else {
            shortDescription = description;
        }

        return shortDescription;
    }

    /**
     * Maps to the "_id" column; ORMLite assigns the value on insert.
     */
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    private int id;
    @DatabaseField(columnName = CALENDAR_ID)
    private String calendarId;
    @DatabaseField(columnName = EVENT_TITLE)
    private String eventTitle;
    @DatabaseField(columnName = EVENT_LOCATION)
    private String eventLocation;
    /**
     * Epoch milliseconds, as the comparisons with the current time and the Date constructors show.
     */
    @DatabaseField(columnName = START_TIME)
    private long startTime;
    @DatabaseField(columnName = END_TIME)
    private long endTime;
    @DatabaseField(columnName = DATE_CREATED)
    private long dateCreated;
    @DatabaseField(columnName = DATE_UPDATED)
    private long dateUpdated;
    @DatabaseField(columnName = DESCRIPTION)
    private String description;
    @DatabaseField(columnName = LINK)
    private String link;
    @DatabaseField(columnName = FAVORITES)
    private boolean favorite;
    @DatabaseField(columnName = DEVICE_CALENDAR_ID)
    private int deviceCalendarId;
    @DatabaseField(columnName = DEVICE_CALENDAR_EVENT_ID)
    private int deviceCalendarEventId;
    /**
     * Persisted, set by setGlobal and compared in equals and hashCode, but the isGlobal getter
     * does not read it.
     */
    @DatabaseField(columnName = IS_GLOBAL)
    private boolean isGlobal;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }

    public String getEventLocation() {
        return eventLocation;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Uses the end time, while alreadyStarted uses the start time, so an event in progress has
     * started but is not past.
     */
    public boolean isPast() {
        return endTime < System.currentTimeMillis();
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateUpdated(long dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public long getDateUpdated() {
        return dateUpdated;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * 0, the field default, and any negative value both mean the event has no link to a device
     * calendar event.
     */
    public boolean hasDeviceCalendarEventId() {
        return (deviceCalendarEventId > 0);
    }

    /**
     * Formats in the device's default time zone and locale. A 9:30 to 11:00 event gives "9:30 AM -
     * 11:00 AM" wrapped in bold grey font tags.
     */
    public String constructTimeStringFormatted() {
        SimpleDateFormat mTime = new SimpleDateFormat("h:mm a");
        Date eventStartTime = new Date(getStartTime());
        Date eventEndTime = new Date(getEndTime());

        String startTimeStr = mTime.format(eventStartTime);
        String endTimeStr = mTime.format(eventEndTime);

        // Both ends must fall at midnight to give "All DAY", so an event from midnight to 1:00 AM
        // still shows a range.
        return startTimeStr.equals("12:00 AM") && endTimeStr.equals("12:00 AM") ?
                "All DAY" :
                "<b><font color=\"#b6b6b6\">" + mTime.format(eventStartTime) + " - " + mTime.format(eventEndTime)+ "</font></b>";
    }

    /**
     * Same rule as the formatted version, but with no markup around the range.
     */
    public String constructTimeString() {
        SimpleDateFormat mTime = new SimpleDateFormat("h:mm a");
        Date eventStartTime = new Date(getStartTime());
        Date eventEndTime = new Date(getEndTime());

        String startTimeStr = mTime.format(eventStartTime);
        String endTimeStr = mTime.format(eventEndTime);

        return startTimeStr.equals("12:00 AM") && endTimeStr.equals("12:00 AM") ?
                "All DAY" :
                mTime.format(eventStartTime) + " - " + mTime.format(eventEndTime);
    }

    /**
     * Upper-casing puts the day and month names and the AM/PM marker in capitals.
     */
    public String constructStartDateString() {
        // hh pads the hour to two digits, unlike the h used in the time-range methods.
        SimpleDateFormat mDate = new SimpleDateFormat("EEE MMM dd, yyyy hh:mm a");
        Date eventStartTime = new Date(getStartTime());
        return mDate.format(eventStartTime).toUpperCase();
    }

    public String constructEventString() {
        // Builds an HTML fragment from the title, the formatted time, the location and the
        // description. String concatenation writes a null field as "null".
        return "<b>" + getEventTitle() + "</b><br>" + constructTimeStringFormatted() + ", " + getEventLocation() + "<br>" + getDescription();
    }

    public boolean alreadyStarted() {
        // Same clock as isPast, but compared with the start time.
        return getStartTime() < new Date().getTime();
    }

    public void setFavorite(boolean is_favorite) {
        favorite = is_favorite;
    }

    /**
     * Derived from the description text, not from the isGlobal field. A null description throws.
     */
    public boolean isGlobal() {
        return getDescription().indexOf("tag: global") >= 0;
    }

    public void setGlobal(boolean global) {
        isGlobal = global;
    }

    public int getDeviceCalendarId() {
        return deviceCalendarId;
    }

    public void setDeviceCalendarId(int deviceCalendarId) {
        this.deviceCalendarId = deviceCalendarId;
    }

    public int getDeviceCalendarEventId() {
        return deviceCalendarEventId;
    }

    public void setDeviceCalendarEventId(int deviceCalendarEventId) {
        this.deviceCalendarEventId = deviceCalendarEventId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    @Override
    public boolean equals(Object o) {
        // Every persisted field counts, including id and both timestamps, so the same event stored
        // again under a new id or after an update is not equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        if (dateCreated != event.dateCreated) return false;
        if (dateUpdated != event.dateUpdated) return false;
        if (deviceCalendarEventId != event.deviceCalendarEventId) return false;
        if (deviceCalendarId != event.deviceCalendarId) return false;
        if (endTime != event.endTime) return false;
        if (favorite != event.favorite) return false;
        if (id != event.id) return false;
        if (isGlobal != event.isGlobal) return false;
        if (startTime != event.startTime) return false;
        if (calendarId != null ? !calendarId.equals(event.calendarId) : event.calendarId != null)
            return false;
        if (description != null ? !description.equals(event.description) : event.description != null)
            return false;
        if (eventLocation != null ? !eventLocation.equals(event.eventLocation) : event.eventLocation != null)
            return false;
        if (eventTitle != null ? !eventTitle.equals(event.eventTitle) : event.eventTitle != null)
            return false;
        if (link != null ? !link.equals(event.link) : event.link != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields equals compares, so equal events always share a hash code.
        int result = id;
        result = 31 * result + (calendarId != null ? calendarId.hashCode() : 0);
        result = 31 * result + (eventTitle != null ? eventTitle.hashCode() : 0);
        result = 31 * result + (eventLocation != null ? eventLocation.hashCode() : 0);
        // Each long is folded to an int by XORing its upper 32 bits into its lower 32 before it is
        // mixed in.
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + (int) (dateCreated ^ (dateCreated >>> 32));
        result = 31 * result + (int) (dateUpdated ^ (dateUpdated >>> 32));
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (favorite ? 1 : 0);
        result = 31 * result + deviceCalendarId;
        result = 31 * result + deviceCalendarEventId;
        result = 31 * result + (isGlobal ? 1 : 0);
        return result;
    }

}
