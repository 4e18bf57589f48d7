/*
 * Caches GIF URL lists in two preference files: a trending list, and category titles that each
 * have a child list of URLs. The trending list and the title list also keep in-memory copies. When
 * the device is connected and the stored timestamp is older than the refresh rate, the getters
 * return an empty list, which tells the caller to fetch again; offline, stale data is still
 * returned. Lists are stored as string sets, so order and duplicates are lost.
 */
package com.evvofen.writer.internal.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvofen.writer.internal.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GiphyPrefs
{
    private static final int MAX_RECENTS = 9;

    private static final String TAG = "GiphyPrefs";

    /**
     * 3,600,000 ms is one hour; 24 * 3600 * 1000 = 86,400,000 ms is one day, which still fits in
     * an int.
     */
    private static final int REFRESH_RATE_TRENDS = 3600000;
    private static final int REFRESH_RATE_CATEGORIES = 24 * 3600 * 1000;

    private static final String GIPHY_PREFS = "GIPHY_PREFS_V2";

    private static final String GIPHY_PREFS_TRENDS = "GIPHY_PREFS_TRENDS_V2";

    private static final String GIPHY_PREFS_CATEGORY = "GIPHY_PREFS_CATEGORY_V2";


    private static final int preferencesMode = Context.MODE_PRIVATE;

    /**
     * Loaded lazily and returned directly, so a caller that changes the returned list also changes
     * the cache.
     */
    private static ArrayList<String> iTrendsUrls;

    private static ArrayList<String> iRecentUrls;

    private static ArrayList<String> iCategoriesTitlesUrls;

    public static ArrayList<String> getGiphyTrendsUrls(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(GIPHY_PREFS_TRENDS, preferencesMode);

        long timeStamp = preferences.getLong("trends_timestamp", 0);

        // A missing timestamp reads as 0, so it is always outdated, and the getter returns empty
        // while connected until setGiphyTrendsUrl runs.
        boolean outdate = System.currentTimeMillis() - timeStamp >= REFRESH_RATE_TRENDS;

        if (NetworkUtils.isConnected(context) && outdate)
            return new ArrayList<>();

        if (iTrendsUrls == null)
        {
            Set<String> urlSet = preferences.getStringSet("trends", null);

            if (urlSet != null)
                iTrendsUrls = new ArrayList<>(urlSet);
            else
                iTrendsUrls = new ArrayList<>();
        }

        return iTrendsUrls;
    }

    public static void setGiphyTrendsUrl(Context context, ArrayList<String> aTrendingUrls)
    {
        // The cache is a copy in the caller's order, while the stored set has no order, so a later
        // process may read the URLs back in a different order.
        iTrendsUrls = new ArrayList<>(aTrendingUrls);

        Set<String> urlSet = new HashSet<>();

        urlSet.addAll(iTrendsUrls);

        SharedPreferences preferences = context.getSharedPreferences(GIPHY_PREFS_TRENDS, preferencesMode);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("trends", urlSet);
        editor.putLong("trends_timestamp", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * The in-memory trends list is kept, but without a timestamp the getter returns empty whenever
     * the device is connected.
     */
    public static void clearAllTrendsData(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(GIPHY_PREFS_TRENDS, preferencesMode);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    public static ArrayList<String> getGiphyCategoriesTitlesUrls(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(GIPHY_PREFS_CATEGORY, preferencesMode);

        long timeStamp = preferences.getLong("categories_timestamp", 0);

        boolean outdate = System.currentTimeMillis() - timeStamp >= REFRESH_RATE_CATEGORIES;

        if (NetworkUtils.isConnected(context) && outdate)
            return new ArrayList<>();

        // Cached until addGiphyCategoryTitleUrl stores a title, which drops this list so that it
        // is read from preferences again.
        if (iCategoriesTitlesUrls == null)
        {
            Set<String> urlSet = preferences.getStringSet("categories_titles", null);

            if (urlSet != null)
                iCategoriesTitlesUrls = new ArrayList<>(urlSet);
            else
                iCategoriesTitlesUrls = new ArrayList<>();
        }

        return iCategoriesTitlesUrls;
    }

    /**
     * Every added title also refreshes the single categories timestamp, which covers all titles
     * and child lists.
     */
    public static void addGiphyCategoryTitleUrl(Context context, String aTitleUrl)
    {
        SharedPreferences preferences = context.getSharedPreferences(GIPHY_PREFS_CATEGORY, preferencesMode);

        Set<String> urlSet = preferences.getStringSet("categories_titles", null);

        // The stored set must not be modified in place, so work on a copy
        if (urlSet == null)
            urlSet = new HashSet<>();
        else
            urlSet = new HashSet<>(urlSet);

        urlSet.add(aTitleUrl);

        SharedPreferences.Editor editor = context.getSharedPreferences(GIPHY_PREFS_CATEGORY, preferencesMode).edit();

        editor.putStringSet("categories_titles", urlSet);
        editor.putLong("categories_timestamp", System.currentTimeMillis());
        editor.commit();

        iCategoriesTitlesUrls = null;
    }

    /**
     * Replaces the whole child set stored under "categories_child_" + titleUrl and refreshes the
     * shared timestamp.
     */
    public static void addGiphyChildCategoryUrls(Context context, ArrayList<String> urls, String titleUrl)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(GIPHY_PREFS_CATEGORY, preferencesMode).edit();

        Set<String> urlSet = new HashSet<>();

        urlSet.addAll(urls);

        editor.putStringSet("categories_child_" + titleUrl, urlSet);
        editor.putLong("categories_timestamp", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Child lists are not checked against the timestamp; an unknown title gives an empty list.
     */
    public static ArrayList<String> getGiphyChildCategoryUrls(Context context, String titleUrl)
    {
        SharedPreferences preferences = context.getSharedPreferences(GIPHY_PREFS_CATEGORY, preferencesMode);

        Set<String> urlSet = preferences.getStringSet("categories_child_" + titleUrl, null);

        if (urlSet != null)
            return new ArrayList<>(urlSet);

        return new ArrayList<>();
    }

    /**
     * Removes the titles, every child set and the timestamp; the in-memory title list is not
     * cleared.
     */
    public static void clearAllCategoriesData(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(GIPHY_PREFS_CATEGORY, preferencesMode).edit();

        editor.clear();
        editor.commit();
    }
}
