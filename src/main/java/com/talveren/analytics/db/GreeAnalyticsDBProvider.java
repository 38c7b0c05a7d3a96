/*
 * Keeps one process-wide SQLite helper that creates a session table and an event table, and routes
 * inserts, queries, updates and deletes on either table through synchronized methods. initInstance
 * must run before getInstance returns anything but null. Each data method takes the table name
 * last and an optional row id. byRowId and withRowId turn a non-null id into a leading "_id = ?"
 * clause and its argument, so a row can be addressed with or without further filters. A version
 * change drops both tables and recreates them, discarding every stored row.
 */
package com.talveren.analytics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Proveedor de la base de datos SQLite con las tablas de sesiones y eventos.
 */
public class GreeAnalyticsDBProvider extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade run on existing installs, which deletes every stored session
     * and event.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Stays null until initInstance runs, because getInstance does no lazy creation.
     */
    private static GreeAnalyticsDBProvider instance;

    private GreeAnalyticsDBProvider(Context context) {
        super(context, GreeAnalyticsDBConstants.DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Crea la instancia la primera vez; las llamadas siguientes la conservan.
     */
    public static synchronized void initInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from holding on to whichever
            // Activity called first.
            instance = new GreeAnalyticsDBProvider(context.getApplicationContext());
        }
    }

    public static GreeAnalyticsDBProvider getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables share the _id, date and session id columns. Sessions add a JSON session
        // column, and events add a JSON event column and an integer priority.
        db.execSQL("CREATE TABLE " + GreeAnalyticsDBConstants.Session.TABLE_NAME + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + GreeAnalyticsDBConstants.Session.COLUMN_NAME_DATE + " TEXT, "
                + GreeAnalyticsDBConstants.Session.COLUMN_NAME_SESSION_ID + " TEXT, "
                + GreeAnalyticsDBConstants.Session.COLUMN_NAME_JSON_SESSION + " TEXT)");
        db.execSQL("CREATE TABLE " + GreeAnalyticsDBConstants.Event.TABLE_NAME + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + GreeAnalyticsDBConstants.Event.COLUMN_NAME_DATE + " TEXT, "
                + GreeAnalyticsDBConstants.Event.COLUMN_NAME_SESSION_ID + " TEXT, "
                + GreeAnalyticsDBConstants.Event.COLUMN_NAME_JSON_EVENT + " TEXT, "
                + GreeAnalyticsDBConstants.Event.COLUMN_NAME_PRIORITY + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped so that onCreate can rebuild them, and their rows are lost.
        db.execSQL("DROP TABLE IF EXISTS " + GreeAnalyticsDBConstants.Session.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + GreeAnalyticsDBConstants.Event.TABLE_NAME);
        onCreate(db);
    }

    public synchronized long insert(ContentValues values, String table) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return getWritableDatabase().insert(table, null, values);
    }

    public synchronized Cursor query(String rowId, String[] projection, String selection, String[] selectionArgs, String sortOrder, String table) {
        // The cursor is returned open, so the caller must close it.
        return getReadableDatabase().query(table, projection, byRowId(rowId, selection), withRowId(rowId, selectionArgs), null, null, sortOrder);
    }

    public synchronized int update(String rowId, ContentValues values, String selection, String[] selectionArgs, String table) {
        // Returns the number of rows changed.
        return getWritableDatabase().update(table, values, byRowId(rowId, selection), withRowId(rowId, selectionArgs));
    }

    public synchronized int delete(String rowId, String selection, String[] selectionArgs, String table) {
        // Returns the number of rows removed.
        return getWritableDatabase().delete(table, byRowId(rowId, selection), withRowId(rowId, selectionArgs));
    }

    /**
     * A non-null rowId narrows the selection to that row: "_id = ?" is put first, and its value
     * leads the arguments.
     */
    private static String byRowId(String rowId, String selection) {
        if (rowId == null) {
            return selection;
        }
        // For rowId "7" and selection "priority > ?", the result is "_id = ? AND (priority > ?)".
        // The parentheses stop an OR inside the selection from escaping the row restriction.
        return BaseColumns._ID + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] withRowId(String rowId, String[] selectionArgs) {
        if (rowId == null) {
            return selectionArgs;
        }
        // For rowId "7" and args {"2"}, the result is {"7", "2"}, which matches the placeholder
        // order byRowId builds. Null args give just {"7"}.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = rowId;
        for (int i = 0; i < count; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }
}
