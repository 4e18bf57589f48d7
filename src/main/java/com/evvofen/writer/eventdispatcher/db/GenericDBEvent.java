/*
 * Mutable holder that adds a database id and the stored data string to GenericEvent, with both set
 * through setters; id is 0 until set.
 */
package com.evvofen.writer.eventdispatcher.db;

import com.evvofen.writer.eventdispatcher.GenericEvent;

/**
 * One row of the events table: its id and the stored event data string.
 */
public class GenericDBEvent extends GenericEvent {
    private long id;
    private String data;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
