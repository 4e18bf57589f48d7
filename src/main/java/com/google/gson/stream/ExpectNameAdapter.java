/*
 * Rewrites the reader's cached peek code so the pending name token is read under a different code.
 * Tree-backed readers have their own promotion and are handed off to it.
 */
package com.google.gson.stream;

import com.google.gson.internal.JsonReaderInternalAccess;
import com.google.gson.internal.bind.JsonTreeReader;

import java.io.IOException;

/**
 * Stores a rewritten peek code in reader.peeked; a JsonTreeReader is delegated to instead.
 */
final class ExpectNameAdapter extends JsonReaderInternalAccess {
    @Override
    public void promoteNameToValue(JsonReader reader) throws IOException {
        if (reader instanceof JsonTreeReader) {
            ((JsonTreeReader) reader).promoteNameToValue();
            return;
        }
        // A cached code of 0 means nothing has been peeked yet, so doPeek computes one first. Only
        // codes 13, 12 and 14 are accepted, mapped to 9, 8 and 10; any other code throws with the
        // reader's line, column and path.
        int peeked = reader.peeked;
        if (peeked == 0) {
            peeked = reader.doPeek();
        }
        if (peeked == 13) {
            peeked = 9;
        } else if (peeked == 12) {
            peeked = 8;
        } else if (peeked != 14) {
            throw new IllegalStateException("Expected a name but was " + reader.peek() + "  at line " + reader.getLineNumber() + " column " + reader.getColumnNumber() + " path " + reader.getPath());
        } else {
            peeked = 10;
        }
        reader.peeked = peeked;
    }
}
