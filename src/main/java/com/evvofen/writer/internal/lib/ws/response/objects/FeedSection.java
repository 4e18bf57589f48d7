/*
 * Holds a feed section's metadata; toString shows only the name and equals compares only the id.
 */
package com.evvofen.writer.internal.lib.ws.response.objects;

public class FeedSection {
    public String country;
    public int id;
    public String lang;
    public String name;
    public String type;
    public boolean isRTL;

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return ((FeedSection)o).id == id;
    }
}
