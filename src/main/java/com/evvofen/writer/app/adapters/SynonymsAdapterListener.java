/*
 * Callbacks SynonymsAdapter uses to report taps on its rows.
 */
package com.evvofen.writer.app.adapters;

import android.view.View;

public interface SynonymsAdapterListener {
    void onItemClicked(SynonymsAdapterItemModel item, View v);

    void wordTapped(String title);

    void antonymsTapped(int position);
}
