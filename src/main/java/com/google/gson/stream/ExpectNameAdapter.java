package b.a.a.d;

import b.a.a.b.a.h;
import b.a.a.b.u;

import java.io.IOException;

/**
 * Stores a rewritten peek code in reader.i; readers of type h are delegated to instead.
 */
final class ExpectNameAdapter extends u {
    @Override
    public void a(a_2 reader) throws IOException {
        if (reader instanceof h) {
            ((h) reader).o();
            return;
        }
        int i = reader.i;
        // A stored 0 forces a fresh peek before checking.
        if (i == 0) {
            i = a_2.doPeek(reader);
        }
        // Only codes 12, 13 and 14 are accepted; any other code throws.
        if (i == 13) {
            i = 9;
        } else if (i == 12) {
            i = 8;
        } else if (i != 14) {
            throw new IllegalStateException("Expected a name but was " + reader.f() + "  at line " + reader.v() + " column " + reader.w() + " path " + reader.q());
        } else {
            i = 10;
        }
        reader.i = i;
    }
}
