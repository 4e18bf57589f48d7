/*
 * Joins name/value pairs into an application/x-www-form-urlencoded query string. Each name and
 * value is encoded through URLEncoder in the given charset, or in UTF-8 when none is given.
 */
package com.evvofen.writer.internal.utils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds application/x-www-form-urlencoded query strings.
 */
public class URLEncodedUtils {

    /**
     * "name1=value1&name2=value2", each name and value form-encoded in the charset aEncoding
     * (spaces as '+'). A null value gives "name=".
     */
    public static String format(final List<? extends NameValuePair> parameters, final String aEncoding) {
        StringBuilder result = new StringBuilder();
        for (NameValuePair parameter : parameters) {
            // '&' goes only between pairs: every pair appends at least '=', so after the first one
            // the builder is never empty. E.g. [(q, a b), (x, null)] with a null charset gives
            // q=a+b&x=, and an empty list gives an empty string.
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(encode(parameter.getName(), aEncoding)).append('=');
            if (parameter.getValue() != null) {
                result.append(encode(parameter.getValue(), aEncoding));
            }
        }
        return result.toString();
    }

    private static String encode(final String aText, final String aEncoding) {
        try {
            return URLEncoder.encode(aText, aEncoding == null ? "UTF-8" : aEncoding);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name surfaces as an unchecked IllegalArgumentException wrapping
            // the UnsupportedEncodingException.
            throw new IllegalArgumentException(e);
        }
    }
}
