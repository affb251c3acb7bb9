package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the current theme.
 */
final class ThemeColors {

    private ThemeColors() {
    }

    // The resource an attribute of the theme points at, or 0 when it is not set
    static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int resolveColor(final Context context, final int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Black when the theme does not set the attribute.
        final int color = a.getColor(0, Color.BLACK);
        // The TypedArray must be recycled after reading and must not be used afterwards.
        a.recycle();
        return color;
    }

    static Context wrapTheme(final Context context, final int themeResId) {
        // A new context; the one passed in keeps its own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    // The primary text colour of a theme
    static int getTextColor(final Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    // The colour with the theme's disabled alpha, for controls that are off
    static int getSecondaryColor(final Context themedContext, final int color) {
        final TypedArray a = themedContext.obtainStyledAttributes(
                new int[]{android.R.attr.disabledAlpha});
        // 0.5 when the theme does not define disabledAlpha.
        final float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha changes. Opaque 255 with alpha 0.5 gives round(127.5) = 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color),
                Color.green(color), Color.blue(color));
    }
}
