/*
 * Implemented by keyboard components; isActive tells whether the getComponentViews list currently
 * applies.
 */
package com.evvofen.writer.internal.controller.automation;

import java.util.List;

/**
 * A keyboard component that reports its clickable views (screen bounds, text, type) while active.
 */
public interface ComponentViewsProvider {
    List<ViewRef> getComponentViews();

    boolean isActive();
}
