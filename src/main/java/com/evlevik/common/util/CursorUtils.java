/*
 * Closes a cursor only when one exists and is still open, so finally blocks can call it even when
 * the query never returned a cursor.
 */
package com.evlevik.common.util;

import android.database.Cursor;

public class CursorUtils {

    /**
     * Closes the cursor if there is one and it is still open.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
