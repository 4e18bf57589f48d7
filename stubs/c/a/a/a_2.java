// Stand-in for an obfuscated library's int hash (called by c.a.b.a.IntList.hashCode): spreads the bits of an int.
package c.a.a;

public final class a_2 {
    public static int a(int value) {
        int h = value * 0x9E3779B9;
        return h ^ (h >>> 16);
    }
}
