// Stand-in for an obfuscated JSON library's reader over parsed values (used by b.a.a.d.ExpectNameAdapter): o() reads the next name as a value.
package b.a.a.b.a;

import b.a.a.d.a_2;

import java.io.Reader;

public class h extends a_2 {
    public h(Reader in) {
        super(in);
    }

    /** Promotes the name the reader is at to a string value; anything else is an error. */
    public void o() throws java.io.IOException {
        int p = i != 0 ? i : doPeek(this);
        if (p < PEEKED_SINGLE_QUOTED_NAME || p > PEEKED_UNQUOTED_NAME) {
            throw new IllegalStateException("Expected a name but was " + f() + " at line " + v() + " column " + w()
                + " path " + q());
        }
        i = p - (PEEKED_SINGLE_QUOTED_NAME - PEEKED_SINGLE_QUOTED);
    }
}
