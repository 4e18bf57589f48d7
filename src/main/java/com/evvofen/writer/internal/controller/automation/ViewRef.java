/*
 * Mutable record of a component view for automation, built either with the full constructor or
 * from a live View through fromView.
 */
package com.evvofen.writer.internal.controller.automation;

import android.graphics.Rect;
import android.view.View;

/**
 * One view of a component as reported to automation: its bounds on screen, index, text, item
 * type, row and column (-1 when unused) and an optional data object.
 */
public class ViewRef {
    public Rect rect;
    public int index;
    public String text;
    public int type;
    public int row;
    public int column;
    public Object data;

    public ViewRef(Rect rect, int index, String text, int type, int row, int column, Object data) {
        this.rect = rect;
        this.index = index;
        this.text = text;
        this.type = type;
        this.row = row;
        this.column = column;
        this.data = data;
    }

    /**
     * The view's bounds on screen, with no index or text.
     */
    public static ViewRef fromView(View view, int type) {
        // Index, row and column are -1 for unused, text is empty and data is null.
        return new ViewRef(getLocationOnScreenFromView(view), -1, "", type, -1, -1, null);
    }

    /**
     * A null view gives an empty rect.
     */
    public static Rect getLocationOnScreenFromView(View view) {
        if (view == null) {
            return new Rect();
        }
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        // getLocationOnScreen writes the top-left corner; for example, (10, 20) with a 100x40 view
        // gives Rect(10, 20, 110, 60).
        return new Rect(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight());
    }
}
