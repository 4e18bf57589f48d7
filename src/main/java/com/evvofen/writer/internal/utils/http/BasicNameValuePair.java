/*
 * Holds one name and value that cannot change after construction, the name never null. It supplies
 * the text form, equality and hash used when pairs are compared or printed. URLEncodedUtils.format
 * reads the same two getters to build a query string.
 */
package com.evvofen.writer.internal.utils.http;

/**
 * A name/value pair, e.g. one parameter of a query string.
 */
public class BasicNameValuePair implements NameValuePair {

    private final String name;
    private final String value;

    public BasicNameValuePair(final String name, final String value) {
        // Only the name is checked; a null value is accepted and kept as null.
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints the bare name, e.g. (q, null) gives q while (q, "a b") gives q=a b,
        // with no encoding.
        return value == null ? name : name + "=" + value;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NameValuePair)) {
            return false;
        }
        NameValuePair that = (NameValuePair) obj;
        // Any NameValuePair with the same name and value is equal, not only this class; the name
        // is non-null here by the constructor's check.
        return name.equals(that.getName()) && LangUtils.equals(value, that.getValue());
    }

    @Override
    public int hashCode() {
        return LangUtils.hashCode(LangUtils.hashCode(LangUtils.HASH_SEED, name), value);
    }
}
