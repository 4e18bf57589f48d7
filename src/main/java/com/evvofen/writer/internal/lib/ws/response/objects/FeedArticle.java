/*
 * Holds one news feed article; toString prints every field with an English locale so the digits
 * are formatted the same in every locale.
 */
package com.evvofen.writer.internal.lib.ws.response.objects;

import java.util.Locale;

public class FeedArticle {
    public int id;
    public String title;
    public String text;
    public String img;
    public String link;
    public String type;
    public String source;

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH,
                "FeedArticle {%d, %s, %s, %s, %s, %s, %s}",
                id, title, text, img, link, type, source);
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only id.
        return ((FeedArticle)o).id == id;
    }
}
