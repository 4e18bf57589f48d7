/*
 * Defines the schema of the single events table: an autoincrement integer id and a non-null text
 * payload. SQLiteOpenHelper runs onCreate the first time the named database is opened. When
 * DATABASE_VERSION rises, onUpgrade drops the table and recreates it, so every stored event is
 * discarded rather than migrated.
 */
package com.evvofen.writer.eventdispatcher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventSQLiteHelper extends SQLiteOpenHelper {
  private final String TAG = EventSQLiteHelper.class.getSimpleName();
  private final boolean DBG = false;

  public EventSQLiteHelper(Context context, String dbName) {
    // Passes a null cursor factory, so the default cursors are used.
    super(context, dbName, null, DATABASE_VERSION);
  }

  public static final String TABLE_EVENTS = "events";
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_DATA = "_data";

  private static final int DATABASE_VERSION = 1;

  // Database creation sql statement
  private static final String DATABASE_CREATE = "create table " 
      + TABLE_EVENTS + "(" 
      + COLUMN_ID + " integer primary key autoincrement, "
      + COLUMN_DATA + " text not null"
      + ");";
  
  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Drop-and-recreate discards all pending events on any version change.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
    onCreate(db);
	}
}
