package com.evvofen.writer.internal.interests.search;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evvofen.writer.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchProvider
{
    /**
     * Both callbacks are invoked from the worker thread, not the thread that requested
     * suggestions, so UI work must be posted back by the listener.
     */
    public interface OnSearchSuggestionsListener
    {
        void onSearchSuggestionsSuccess(List<String> aSuggestions);

        void onSearchSuggestionsFailure(Throwable aThrowable);
    }

    private static final String GOOGLE_QUICK_SEARCH_AUTH = "com.google.android.googlequicksearchbox.google";
    private static final boolean DBG = false;
    private static final String TAG = "SearchProvider";

    /**
     * Used only to reach the ContentResolver for the query.
     */
    private final Context iContext;

    public SearchProvider(final Context aContext)
    {
        super();

        iContext = aContext;
    }

    public void getGoogleQuickSearchSuggestions(final CharSequence aConstraint, final int aLimit, final OnSearchSuggestionsListener aListener)
    {
        // With no listener the results would have nowhere to go, so no thread is started.
        if (aListener == null) return;
        // This check throws on the caller's thread instead of reporting through the listener.
        if (Utils.isEmpty(aConstraint)) throw new IllegalArgumentException("aConstraint can not be null or empty because not suggestions will return!");

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Utils.setThreadName(this);

                try
                {
                    // Any throwable from the query or from reading the cursor ends in
                    // onSearchSuggestionsFailure instead of escaping the thread.
                    final Cursor cursor = getSuggestionsWithConstraint(GOOGLE_QUICK_SEARCH_AUTH, aConstraint, aLimit);
                    final List<String> suggestions = new ArrayList<String>();

                    if (cursor.moveToFirst())
                    {
                        final int textColIdx = cursor.getColumnIndex("suggest_text_1");
                        final String constraintString = aConstraint.toString();
                        do
                        {
                            // The size is checked before each row. For example, with aLimit 3,
                            // constraint "cat" and rows "cat", "Cat", "cats", "cattle", "catch",
                            // the first two are skipped and the loop breaks once the list holds
                            // three entries. A limit of 0 breaks at once, and a negative limit
                            // never matches, so every row is kept.
                            if (suggestions.size() == aLimit) break;
                            final String text = cursor.getString(textColIdx);
                            // Drops the provider's echo of the typed text, whatever its letter
                            // case.
                            if (!text.equalsIgnoreCase(constraintString)) //no empty so constraint not null
                            {
                                suggestions.add(text);
                            }
                        }
                        while (cursor.moveToNext());
                    }

                    // A failing close is ignored, so it cannot turn a successful read into a
                    // failure callback; the cursor is closed before the listener runs.
                    try{cursor.close();}catch (final Throwable t){}

                    aListener.onSearchSuggestionsSuccess(suggestions);
                }
                catch (final Throwable t)
                {
                    aListener.onSearchSuggestionsFailure(t);
                }
            }
        },
        "GoogleQuickSearchSuggestionsThread").start();
    }

    public Cursor getSuggestionsWithConstraint(final String aAuthority, final CharSequence aConstraint, final int aLimit)
    {
        // A null constraint becomes an empty path segment.
        return getSuggestions(aAuthority, aConstraint == null ? "" : aConstraint.toString(), aLimit);
    }

    public Cursor getSuggestions(final String aAuthority, final String aQuery, final int aLimit)
    {
        // A null authority yields a null cursor without touching the ContentResolver.
        if (aAuthority == null) return null;

        /*
        content://
        com.google.android.googlequicksearchbox.google/
        search_suggest_query/###text###
        */

        final Uri.Builder uriBuilder = new Uri.Builder().scheme("content").authority(aAuthority).query("").fragment("");
        uriBuilder.appendPath("search_suggest_query");
        // appendPath encodes the query, so spaces or slashes stay within this one segment.
        uriBuilder.appendPath(aQuery);
        // The limit is added only when positive; 5 gives "?limit=5".
        if (aLimit > 0) uriBuilder.appendQueryParameter("limit", String.valueOf(aLimit));
        final Uri uri = uriBuilder.build();

        // With no projection, selection or sort order, the provider chooses the columns and their
        // order.
        return iContext.getContentResolver().query(uri, null, null, null, null);
    }
}
