/*
 * Compound button inflated from a layout that shows an icon, an optional label and a badge that is
 * either text or a small image. Every property lives in a field, and each setter stores its value
 * and then calls reloadView, which pushes all fields into the child views at once, so the views
 * follow the fields rather than accumulating changes. Layout attributes seed the fields only
 * during construction; the background, badge image and badge-image visibility have no attribute
 * and are set only through their setters.
 */
package com.evvofen.writer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ExpandButton extends FrameLayout{
    private static final int DEFAULT_VAL_ICON_RESOURCE = com.evvofen.writer.R.drawable.ic_correct_icon;
    private static final String DEFAULT_VAL_BUTTON_TEXT = "Button";
    private static final String DEFAULT_VAL_BADGE_TEXT = "0";
    private static final int DEFAULT_VAL_BUTTON_TEXT_COLOR = Color.WHITE;
    private static final int DEFAULT_VAL_BADGE_TEXT_COLOR = Color.RED;
    private static final boolean DEFAULT_VAL_IS_EXPANDED = true;
    private static final boolean DEFAULT_VAL_IS_BADGE_VISIBLE = false;

    /**
     * These defaults apply when the view is built in code or an attribute is absent.
     */
    private boolean isExpanded            = DEFAULT_VAL_IS_EXPANDED;
    private boolean isBadgeVisible        = DEFAULT_VAL_IS_BADGE_VISIBLE;
    /**
     * Starts hidden and has no layout attribute; only setBadgeDrawableVisible changes it.
     */
    private boolean isBadgeDrawableVisible = false;

    private String buttonText = DEFAULT_VAL_BUTTON_TEXT;
    private String badgeText = DEFAULT_VAL_BADGE_TEXT;

    private int buttonImageResourceId = DEFAULT_VAL_ICON_RESOURCE;
    private int buttonTextColor = DEFAULT_VAL_BUTTON_TEXT_COLOR;
    private int badgeTextColor = DEFAULT_VAL_BADGE_TEXT_COLOR;
    private int badgeDrawableResourceId = DEFAULT_VAL_ICON_RESOURCE;
    /**
     * Drawable resource ids; reloadView resolves each one through ContextCompat.getDrawable on
     * every call.
     */
    private int backgroundRefId = com.evvofen.writer.R.drawable.button_background_shadow;
    private int badgeDrawableBackground = com.evvofen.writer.R.drawable.badge_drawable_background_enabled;

    private TextView        buttonTextView;
    private TextView        badgeTextView;
    private ImageView       buttonImageView;
    private ImageView       badgeDrawableImageView;
    private LinearLayout    layoutButton;

    public ExpandButton(Context aContext) {
        super(aContext);

        initializeView(null);
    }

    public ExpandButton(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);

        initializeView(aAttrs);
    }

    public ExpandButton(Context aContext, AttributeSet aAttrs, int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);

        initializeView(aAttrs);
    }

    /**
     * Must run before any setter, because it inflates the layout into this frame and looks up the
     * child views that reloadView dereferences without null checks.
     */
    private void initializeView(AttributeSet aAttrs) {
        inflate(getContext(), com.evvofen.writer.R.layout.layout_expand_button, this);

        buttonTextView = findViewById(com.evvofen.writer.R.id.tvButton);
        badgeTextView = findViewById(com.evvofen.writer.R.id.tvBadge);
        buttonImageView = findViewById(com.evvofen.writer.R.id.ivButton);
        badgeDrawableImageView = findViewById(com.evvofen.writer.R.id.ivBadgeDrawable);
        layoutButton = findViewById(com.evvofen.writer.R.id.layoutButton);

        // With no attributes, as from the one-argument constructor, every field keeps its declared
        // default.
        if (aAttrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(aAttrs, com.evvofen.writer.R.styleable.ExpandButton);

            try {
                // indices into the ExpandButton styleable
                isExpanded = a.getBoolean(9, DEFAULT_VAL_IS_EXPANDED);
                isBadgeVisible = a.getBoolean(8, DEFAULT_VAL_IS_BADGE_VISIBLE);

                // getText returns null for an absent attribute, so the checks below keep the
                // defaults instead of storing null.
                CharSequence _buttonText = a.getText(6);
                CharSequence _badgeText = a.getText(1);

                if (_buttonText != null)
                    buttonText = _buttonText.toString();
                if (_badgeText != null)
                    badgeText = _badgeText.toString();

                buttonImageResourceId = a.getResourceId(5, DEFAULT_VAL_ICON_RESOURCE);
                buttonTextColor = a.getInteger(7, DEFAULT_VAL_BUTTON_TEXT_COLOR);
                badgeTextColor = a.getInteger(4, DEFAULT_VAL_BADGE_TEXT_COLOR);
            } catch (Exception e) {
                // A failure part-way leaves fields read so far set from attributes and the rest at
                // their defaults; construction still continues.
                e.printStackTrace();
            } finally {
                // Recycled in finally so the TypedArray is released even when reading throws.
                a.recycle();
            }
        }

        // Lets child views draw beyond this frame's bounds.
        setClipChildren(false);
        // First render, and the only point where attribute values reach the children.
        reloadView();
    }

    public void setBadgeDrawableBackground(int aBackground) {
        badgeDrawableBackground = aBackground;
        reloadView();
    }

    public void setBackgroundRefId(int aBackgroundRefId) {
        backgroundRefId = aBackgroundRefId;
        reloadView();
    }

    public void setExpanded(boolean aIsExpanded) {
        isExpanded = aIsExpanded;
        reloadView();
    }

    public void setBadgeVisible(boolean aIsBadgeVisible){
        isBadgeVisible = aIsBadgeVisible;
        reloadView();
    }

    public void setButtonText(String aButtonText) {
        buttonText = aButtonText;
        reloadView();
    }

    public void setBadgeText(String aBadgeText) {
        badgeText = aBadgeText;
        reloadView();
    }

    public void setBadgeDrawableVisible(boolean aIsVisible) {
        isBadgeDrawableVisible = aIsVisible;
        reloadView();
    }

    /**
     * Empties badgeText, replacing any count text; the image itself shows only once
     * setBadgeDrawableVisible(true) is called.
     */
    public void setBadgeDrawable(int aResourceId) {
        badgeText = "";
        badgeDrawableResourceId = aResourceId;
        reloadView();
    }

    public void setButtonImageResourceId(int aResourceId) {
        buttonImageResourceId = aResourceId;
        reloadView();
    }

    public void setButtonTextColor(int aTextColor) {
        buttonTextColor = aTextColor;
        reloadView();
    }

    public void setBadgeTextColor(int aBadgeColor) {
        badgeTextColor = aBadgeColor;
        reloadView();
    }

    /**
     * Rewrites every child from the fields, so repeated calls give the same result; each call also
     * re-resolves all four drawables.
     */
    private void reloadView() {
        buttonTextView.setText(buttonText);
        badgeTextView.setText(badgeText);
        buttonTextView.setTextColor(buttonTextColor);
        badgeTextView.setTextColor(badgeTextColor);

        buttonImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), buttonImageResourceId));

        // Expanded: show the label, fading it in only if it is currently fully transparent.
        if (isExpanded) {
            buttonTextView.setVisibility(VISIBLE);
            setAlphaAfterDelay();
            // Alpha is set to 1 after the check, so the fade plays only on a call that finds alpha
            // at 0; later reloads skip it.
            buttonTextView.setAlpha(1f);
        } else {
            // Collapsed: only the displayed text is cleared; buttonText is kept, so expanding
            // again restores the label.
            buttonTextView.setText("");
            buttonTextView.setVisibility(GONE);
        }

        // Badge text visibility is independent of the badge image below, so both can show
        // together.
        if (isBadgeVisible) {
            badgeTextView.setVisibility(VISIBLE);
        } else {
            badgeTextView.setVisibility(GONE);
        }

        badgeDrawableImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), badgeDrawableResourceId));
        badgeDrawableImageView.setBackground(ContextCompat.getDrawable(getContext(), badgeDrawableBackground));
        badgeDrawableImageView.setVisibility(isBadgeDrawableVisible ? VISIBLE : GONE);

        // The background goes on the inner layoutButton rather than on this frame.
        layoutButton.setBackground(ContextCompat.getDrawable(getContext(), backgroundRefId));

    }

    /**
     * Fades the label from transparent to opaque over 200 ms after a 100 ms start offset, with
     * setFillAfter keeping the end state. Does nothing unless the label's alpha property is
     * exactly 0.
     */
    private void setAlphaAfterDelay() {
        if (buttonTextView != null && buttonTextView.getAlpha() == 0.0f) {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(200);
            animation.setStartOffset(100);
            animation.setFillAfter(true);
            buttonTextView.startAnimation(animation);
        }
    }
}
