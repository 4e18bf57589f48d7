// Stand-in for an obfuscated JSON library's reader-access hook (the base of b.a.a.d.ExpectNameAdapter): turns a peeked name into a value.
package b.a.a.b;

import b.a.a.d.a_2;

import java.io.IOException;

public abstract class u {
    public abstract void a(a_2 reader) throws IOException;
}
