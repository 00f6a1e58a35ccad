/*
 * Data class for one filterable calendar. ORMLite maps it to table "calendars" through the
 * DatabaseField annotations, and create builds one from any cursor with the same columns. The
 * column-name constants are shared by the annotations and create, so both read the same columns.
 * getIconDrawableRecourse turns the stored icon name into a drawable id at runtime.
 */
package com.evlevik.localguide.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite maps this class to table "calendars": one public calendar bundled in res/xml/calendars.xml.
 */
@DatabaseTable(tableName = "calendars")
public class Calendar {

    public static final String CALENDAR_ID = "calendar_id";
    public static final String NAME = "name";
    public static final String ICON = "icon";
    public static final String CHECKED = "checked";
    public static final String UPDATED = "updated";

    /**
     * Every listed column must be in the cursor's projection; checked is true only when the stored
     * int is exactly 1.
     */
    public static Calendar create(Cursor c) {
        Calendar calendar = new Calendar();
        calendar.setId(c.getInt(c.getColumnIndex(BaseColumns._ID)));
        calendar.setCalendarId(c.getString(c.getColumnIndex(CALENDAR_ID)));
        calendar.setName(c.getString(c.getColumnIndex(NAME)));
        calendar.setIconName(c.getString(c.getColumnIndex(ICON)));
        calendar.setChecked(c.getInt(c.getColumnIndex(CHECKED)) == 1);
        calendar.setUpdated(c.getLong(c.getColumnIndex(UPDATED)));
        return calendar;
    }

    /**
     * Database id, assigned by ORMLite on insert and stored in the _id column from BaseColumns.
     */
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    private int id;
    @DatabaseField(columnName = CALENDAR_ID)
    private String calendarId;
    @DatabaseField(columnName = NAME)
    private String name;
    @DatabaseField(columnName = ICON)
    private String iconName;
    /**
     * Kept by ORMLite as an integer column, which create reads back as true only for 1.
     */
    @DatabaseField(columnName = CHECKED)
    private boolean checked;
    /**
     * Has no getter; create and ORMLite fill it.
     */
    @DatabaseField(columnName = UPDATED)
    private long updated;

    /**
     * The drawable whose name is the icon attribute, or 0 when the app has no such drawable.
     */
    public int getIconDrawableRecourse(Context context) {
        // The name is resolved at runtime, e.g. an icon value of "music" finds the drawable named
        // music in this app's package.
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }
}
