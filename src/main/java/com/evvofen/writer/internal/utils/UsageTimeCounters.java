/*
 * Tracks time spent per tag. A running counter is an in-memory start time, and its total is a long
 * stored under the same tag in the "pref-time-counters" preferences. Ending a counter adds the
 * elapsed milliseconds to that stored total and drops the start time. getCounter reads the stored
 * total plus any running time without stopping anything. backup saves every running counter and
 * restarts it at the moment of saving, while endAll saves them all and stops them.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.ArrayMap;

import java.util.ArrayList;

public class UsageTimeCounters {

  private final ArrayMap<String, Long> counters = new ArrayMap<>();

  private final Context context;

  public UsageTimeCounters(Context context) {
    this.context = context;
  }

  public void startCounting(String tag) {
    // A second start while a counter is running is ignored, so the earlier start time wins.
    if (counters.get(tag) == null) {
      counters.put(tag, System.currentTimeMillis());
    }
  }

  public void endCounting(String tag) {
    if (counters.get(tag) == null) return;

    SharedPreferences pref = getPref();
    SharedPreferences.Editor editor = pref.edit();
    endCount(tag, pref, editor, true, false);
  }

  public TimeCounter getCounter(String tag) {
    long timeFromPref = getPref().getLong(tag, 0);
    Long timeFromStarted = counters.get(tag);
    if (timeFromStarted == null) {
      return new TimeCounter(timeFromPref);
    }
    return new TimeCounter(timeFromPref + (System.currentTimeMillis() - timeFromStarted));
  }

  public void cancelCounting(String tag) {
    counters.remove(tag);
  }

  public void deleteCounter(String tag) {
    cancelCounting(tag);
    getPref().edit().remove(tag).apply();
  }

  public void backup() {
    saveAll(true);
  }

  public void endAll() {
    saveAll(false);
  }

  private void saveAll(boolean restart) {
    if (counters.isEmpty()) return;
    // Keys are copied first because endCount removes each tag from the map while the loop runs.
    ArrayList<String> counterTags = new ArrayList<>(counters.keySet());
    SharedPreferences pref = getPref();
    SharedPreferences.Editor editor = pref.edit();

    for (String tag : counterTags) {
      // Passing false for apply lets the single apply below write every counter together.
      endCount(tag, pref, editor, false, restart);
    }

    editor.apply();
  }

  private void endCount(String tag, SharedPreferences pref, SharedPreferences.Editor editor, boolean apply, boolean restart) {
    Long startTime = counters.remove(tag);
    if (startTime == null) return;

    long endTime = System.currentTimeMillis();
    long timeFromPref = pref.getLong(tag, 0);
    editor.putLong(tag, timeFromPref + (endTime - startTime));
    if (apply) {
      editor.apply();
    }

    if (restart) {
      // Restarting at endTime rather than at a new clock reading leaves no gap and no overlap
      // between the saved span and the next one.
      counters.put(tag, endTime);
    }
  }

  private SharedPreferences getPref() {
    return context.getSharedPreferences("pref-time-counters", Context.MODE_PRIVATE);
  }

  public class TimeCounter {

    private final long time;

    public TimeCounter(long time) {

      this.time = time;
    }

    public boolean isEmpty() {
      return time == 0;
    }

    public long getTime() {
      return time;
    }

    public long getSecconds() {
      return time / 1000;
    }

    public long getMinutes() {
      return time / 1000 / 60;
    }

    public long getHours() {
      return time / 1000 / 60 / 60;
    }

    public long getDays() {
      return time / 1000 / 60 / 60 / 24;
    }

    @Override
    public String toString() {
      // The thresholds are 2 days, 2 hours, 2 minutes and 1 second in milliseconds, and division
      // truncates: 5,400,000 ms (90 min) gives "90 minutes", and 7,199,999 ms gives "119 minutes".
      if (time >= 172800000) {
        return String.format("%d days", getDays());
      }

      if (time >= 7200000) {
        return String.format("%d hours", getHours());
      }

      if (time >= 120000) {
        return String.format("%d minutes", getMinutes());
      }

      if (time >= 1000) {
        return String.format("%d seconds", getSecconds());
      }

      return String.format("%d miliseconds", getTime());
    }
  }
}
