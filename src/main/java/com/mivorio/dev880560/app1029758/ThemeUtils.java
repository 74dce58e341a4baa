package com.mivorio.dev880560.app1029758;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from the theme and from a style such as the toolbar theme. */
final class ThemeUtils {
    /**
     * The order matters: getTextColor reads index 0 (textColor) and getInactiveColor reads index 1
     * (textColorSecondary), so reordering this array swaps the two colours.
     */
    private static final int[] STYLE_ATTRS = {android.R.attr.textColor, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /** @return the resource the theme attribute attr points to, 0 if none */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme has no such attribute, and then there is
        // no resource to return.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** @return the colour the theme attribute attr holds */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The result is not checked, so an attribute the theme lacks yields whatever data the
        // fresh TypedValue holds.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** @return the text colours of the style styleRes, read once by getTextColor or getInactiveColor */
    static TypedArray obtainStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, STYLE_ATTRS);
    }

    /** @return the style's text colour, white if it has none */
    static int getTextColor(TypedArray style) {
        int color = style.getColor(0, Color.WHITE);
        // The array is recycled here, so each obtainStyle result may feed only one getter call.
        style.recycle();
        return color;
    }

    /** @return the style's secondary text colour, fallback if it has none */
    static int getInactiveColor(TypedArray style, int fallback) {
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }
}
