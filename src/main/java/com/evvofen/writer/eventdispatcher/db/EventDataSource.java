/*
 * Stores event payload strings as rows of a single SQLite table managed by EventSQLiteHelper. open
 * and close are reference-counted, and database is assigned only in open, so open must precede
 * every query or insert. createEvent first prunes the table, then inserts the new row and reads it
 * back. Pruning works in one of two ways. If an expiration time is set and the database file is
 * older than that time, every row is wiped and reported. Otherwise rows beyond 99 are deleted and
 * each deletion is logged into the caller's EventErrorReporter, so after the insert the table
 * holds at most 100 rows.
 */
package com.evvofen.writer.eventdispatcher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.eventdispatcher.EventErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventDataSource {
    private final String TAG = EventDataSource.class.getSimpleName();
    private final boolean DBG = false;
    
    // Database fields
    private SQLiteDatabase database;
    private final EventSQLiteHelper dbHelper;
    private final String[] allColumns = {EventSQLiteHelper.COLUMN_ID, EventSQLiteHelper.COLUMN_DATA};
    private final Context iContext;
    private final String  iDBName;
    /**
     * A value of 0, which the two-argument constructor uses, disables the age-based wipe.
     */
    private final long    iEventsExperationTime;

    
    public EventDataSource(Context context, String dbName) {
        iContext = context;
        iDBName = dbName;
        iEventsExperationTime = 0;
        dbHelper = new EventSQLiteHelper(context,dbName);
    }

    public EventDataSource(Context context, String dbName, long eventsExperationTime) {
        iContext = context;
        iDBName = dbName;
        iEventsExperationTime = eventsExperationTime;
        dbHelper = new EventSQLiteHelper(context,dbName);
    }

    /**
     * Only the first open obtains the database and only the matching last close closes the helper.
     * Extra close calls at zero are ignored.
     */
    private int openCalls = 0;
    public synchronized void open() throws SQLException {
        if (++openCalls == 1) {
            database = dbHelper.getWritableDatabase();
        }
    }

    public synchronized void close() {
        if (openCalls>0) {        	
            if (--openCalls == 0) {
            	dbHelper.close();
            }
        }
    }
    
    /**
     * Synchronized, so pruning and inserting run as one step with respect to the other
     * synchronized methods. The row is queried back by its new id so that the returned event
     * carries both id and data.
     */
    public synchronized GenericDBEvent createEvent(String data, EventErrorReporter eventErrorReporter) {
        // check if we are full from events
    	removeOldEvents(eventErrorReporter);
    		
        ContentValues values = new ContentValues();
        values.put(EventSQLiteHelper.COLUMN_DATA, data);
        long insertId = database.insert(EventSQLiteHelper.TABLE_EVENTS, null,
            values);
        Cursor cursor = database.query(EventSQLiteHelper.TABLE_EVENTS,
            allColumns, EventSQLiteHelper.COLUMN_ID + " = " + insertId, null,
            null, null, null);
        cursor.moveToFirst();
        GenericDBEvent newEvent = cursorToEvent(cursor);
        cursor.close();
        return newEvent;
    }
        
    private void removeOldEvents(EventErrorReporter eventErrorReporter){
        if(iEventsExperationTime > 0){
            // lastModified returns 0 when the file does not exist, hence the dbTime != 0 check.
            // For example, with an expiration of 86,400,000 ms and a file last modified 25 hours
            // ago, the table is wiped.
            long dbTime = iContext.getDatabasePath(iDBName).lastModified();
            long now = System.currentTimeMillis();
            if((dbTime != 0) && (dbTime + iEventsExperationTime < now)){
                int rowsRemoved = removeAllEvents();           // DB is old - clean it
                sendRemoveOldEventsReport(rowsRemoved);  // Send rows removed with db name
                // Returning after a wipe skips the row cap, since the table is now empty.
                return;
            }
        }
        
        Cursor cursor = database.query(EventSQLiteHelper.TABLE_EVENTS,
                allColumns, null, null, null, null, null);

        // Example: with 105 rows, 6 are deleted from the start of the query result, leaving 99;
        // the insert then brings the table to 100. With 99 or fewer rows, the value is zero or
        // negative and nothing is deleted.
        int eventsToDelete = cursor.getCount() - 99;
    	cursor.moveToFirst();
        int deletedCount = 0;
        // remove the oldest events beyond the limit
        while (eventsToDelete>0 && !cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            database.delete(EventSQLiteHelper.TABLE_EVENTS, EventSQLiteHelper.COLUMN_ID
                + " = " + id, null);
            cursor.moveToNext();
            eventsToDelete--;
            deletedCount++;
            
            // Logs one error per deleted row. The single check after the loop sends at most
            // hourly, because of the reporter's own interval.
            eventErrorReporter.addErrorEvent("deleteEventFromDB","Overflow", 1);
        }
        cursor.close();
        
        if(deletedCount>0){
            eventErrorReporter.checkToSendErrorEvent();
        }
    }
    
    private int removeAllEvents(){
        // The where clause "1" matches every row, and passing a clause lets delete return the
        // number of removed rows for the report.
        return database.delete(EventSQLiteHelper.TABLE_EVENTS, "1", null);
    }

    public void deleteEvent(GenericDBEvent event) {
        long id = event.getId();
        deleteEvent(id);
    }
    
    public void deleteEvent(long id) {
      database.delete(EventSQLiteHelper.TABLE_EVENTS, EventSQLiteHelper.COLUMN_ID
          + " = " + id, null);
    }
    
    public int getEventsCount() {
        Cursor cursor = database.query(EventSQLiteHelper.TABLE_EVENTS,
                allColumns, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public List<GenericDBEvent> getAllEvents() {
      List<GenericDBEvent> events = new ArrayList<GenericDBEvent>();
      

      Cursor cursor = database.query(EventSQLiteHelper.TABLE_EVENTS,
          allColumns, null, null, null, null, null);

      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        GenericDBEvent event = cursorToEvent(cursor);
        events.add(event);
        cursor.moveToNext();
      }
      // Make sure to close the cursor
      cursor.close();

      return events;
    }

    /**
     * The indexes follow allColumns: 0 is the id and 1 is the data.
     */
    private GenericDBEvent cursorToEvent(Cursor cursor) {
      GenericDBEvent event = new GenericDBEvent();
      event.setId(cursor.getLong(0));
      event.setData(cursor.getString(1));
      return event;
    }
    
    private void sendOverflowAlert(int numOfEvents, int maxOfEvents){
        HashMap<String, String> map = new HashMap<String,String>();
        map.put("numOfEvent", String.valueOf(numOfEvents));
        map.put("MaxOfEvents:", String.valueOf(maxOfEvents));
        SplunkAlert.getInstance().sendAlert("eventDispatcherOverflow_old", map);
    }
    
    /**
     * Sends through sendAlert rather than sendAlertImmediately, tagging the count with the
     * database name.
     */
    private void sendRemoveOldEventsReport(int rowsRemoved){
        HashMap<String, String> map = new HashMap<String,String>();
        map.put("dbName", iDBName);
        map.put("removedCount", ""+rowsRemoved);
        SplunkAlert.getInstance().sendAlert("removeOldEventsReport", map);
    }
}
