// Stand-in for an obfuscated JSON library's reader (used by b.a.a.d.ExpectNameAdapter): doPeek reads the next token and stores its code in i.
package b.a.a.d;

import java.io.IOException;
import java.io.Reader;

public class a_2 {
    protected static final int PEEKED_BEGIN_OBJECT = 1;
    protected static final int PEEKED_END_OBJECT = 2;
    protected static final int PEEKED_BEGIN_ARRAY = 3;
    protected static final int PEEKED_END_ARRAY = 4;
    protected static final int PEEKED_SINGLE_QUOTED = 8;
    protected static final int PEEKED_SINGLE_QUOTED_NAME = 12;
    protected static final int PEEKED_UNQUOTED_NAME = 14;
    protected static final int PEEKED_EOF = 17;

    private final Reader in;
    private int pushedBack = -2;
    private int line = 1;
    private int column = 1;
    /** One '{' or '[' per open object or array. */
    private final StringBuilder scopes = new StringBuilder();
    private boolean expectName;
    /** The peeked token's code; 0 when none is peeked. */
    protected int i;

    public a_2(Reader in) {
        this.in = in;
    }

    /**
     * Skips white space, commas and colons, consumes a bracket, and leaves a string or literal
     * unread: 1-4 brackets, 8/9/10 a single-quoted, double-quoted or unquoted value, 12/13/14 the
     * same as an object member's name, 17 the end.
     */
    public static int doPeek(a_2 r) throws IOException {
        while (true) {
            int c = r.read();
            int depth = r.scopes.length();
            char scope = depth == 0 ? 0 : r.scopes.charAt(depth - 1);
            switch (c) {
                case -1:
                    return r.i = PEEKED_EOF;
                case ' ': case '\t': case '\r': case '\n':
                    continue;
                case ',':
                    r.expectName = scope == '{';
                    continue;
                case ':':
                    r.expectName = false;
                    continue;
                case '{':
                case '[':
                    r.scopes.append((char) c);
                    r.expectName = c == '{';
                    return r.i = c == '{' ? PEEKED_BEGIN_OBJECT : PEEKED_BEGIN_ARRAY;
                case '}':
                case ']':
                    if (scope != (c == '}' ? '{' : '[')) {
                        throw new IOException("Unexpected " + (char) c + " at line " + r.line + " column " + r.column);
                    }
                    r.scopes.setLength(depth - 1);
                    r.expectName = false;
                    return r.i = c == '}' ? PEEKED_END_OBJECT : PEEKED_END_ARRAY;
                default:
                    r.pushedBack = c;
                    r.column--;
                    int quote = c == '\'' ? 0 : c == '"' ? 1 : 2;
                    return r.i = (r.expectName ? PEEKED_SINGLE_QUOTED_NAME : PEEKED_SINGLE_QUOTED) + quote;
            }
        }
    }

    private int read() throws IOException {
        int c = pushedBack != -2 ? pushedBack : in.read();
        pushedBack = -2;
        if (c == '\n') {
            line++;
            column = 1;
        } else if (c != -1) {
            column++;
        }
        return c;
    }

    /** The kind of the peeked token. */
    public String f() {
        switch (i) {
            case PEEKED_BEGIN_OBJECT: return "BEGIN_OBJECT";
            case PEEKED_END_OBJECT: return "END_OBJECT";
            case PEEKED_BEGIN_ARRAY: return "BEGIN_ARRAY";
            case PEEKED_END_ARRAY: return "END_ARRAY";
            case PEEKED_EOF: return "END_DOCUMENT";
            case 0: return "NONE";
            default: return i >= PEEKED_SINGLE_QUOTED_NAME ? "NAME" : "STRING";
        }
    }

    public int v() {
        return line;
    }

    public int w() {
        return column;
    }

    /** Where the reader is: "$", then "." per open object and "[]" per open array. */
    public String q() {
        StringBuilder path = new StringBuilder("$");
        for (int k = 0; k < scopes.length(); k++) {
            path.append(scopes.charAt(k) == '{' ? "." : "[]");
        }
        return path.toString();
    }
}
