package com.evlevik.localguide.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evlevik.common.util.CursorUtils;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a table's rows across an upgrade: backupTable copies them aside, restoreBackup copies them
 * back into the recreated table, dropTable removes the copy.
 */
public class DbUtils {

    /**
     * Appended to the table name, e.g. "calendars" becomes "calendars_backup".
     */
    private static final String BACKUP_SUFFIX = "_backup";

    /**
     * The table name of an ORMLite class, from its DatabaseTable annotation.
     */
    public static String getTable(Class<?> clazz) {
        // Throws NullPointerException for a class without the DatabaseTable annotation.
        return clazz.getAnnotation(DatabaseTable.class).tableName();
    }

    public static void backupTable(SQLiteDatabase db, String table) {
        // Removes any backup left from an earlier run, since CREATE TABLE ... AS fails when the
        // name already exists.
        db.execSQL("DROP TABLE IF EXISTS " + table + BACKUP_SUFFIX);
        // CREATE TABLE ... AS copies the rows and column names but no keys or constraints.
        db.execSQL("CREATE TABLE " + table + BACKUP_SUFFIX + " AS SELECT * FROM " + table);
    }

    /**
     * Copies back the columns that the backup and the recreated table share; columns the new table
     * added get their defaults.
     */
    public static void restoreBackup(SQLiteDatabase db, Class<?> clazz) {
        String table = getTable(clazz);
        List<String> columns = getColumns(db, table);
        // retainAll keeps the new table's column order, e.g. new columns (_id, name, icon) and
        // backup columns (_id, name) give "_id, name".
        columns.retainAll(getColumns(db, table + BACKUP_SUFFIX));
        String names = TextUtils.join(", ", columns);
        // The same column list on both sides lines the values up by name.
        db.execSQL("INSERT INTO " + table + " (" + names + ") SELECT " + names + " FROM " + table + BACKUP_SUFFIX);
    }

    /**
     * Drops the backup of the given table.
     */
    public static void dropTable(SQLiteDatabase db, String table, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + table + BACKUP_SUFFIX);
    }

    private static List<String> getColumns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return columns;
    }
}
