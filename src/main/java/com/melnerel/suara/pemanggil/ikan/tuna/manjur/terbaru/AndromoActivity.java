package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar and the Up button.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    // Class names of the screens that Up may lead to
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    // Sets the screen's layout
    protected abstract void setContentView();

    // Called once the toolbar's background and title colours are known
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleColor);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Up shows only when the screen says a parent can be reached; a hidden toolbar
                    // or a missing toolbar view leaves the action bar as the theme sets it.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The toolbar's colours come from the theme; they are handed on once the screen's own
     * onCreate has built its views.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar is looked up again because the screen's own onCreate may have removed it or
        // never inflated it.
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            // A result of 0 means the theme names no toolbar_theme; the title colour then goes to
            // the screen as -1.
            final int titleTheme = ThemeColors.resolveResourceId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeColors.resolveColor(this, R.attr.colorPrimary),
                    titleTheme != 0 ?
                            ThemeColors.getTextColor(ThemeColors.wrapTheme(this, titleTheme)) :
                            -1);
        }
    }

    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends a screen's options menu; the base adds no items of its own, so the menu shows as the
     * screen built it.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
                                          final boolean isDetail) {
        // Returns the platform's answer for the menu, so the screen decides whether it shows.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen has a parent to go Up to.
     */
    static class NavigationHelper {

        // True when a class that the screen names as its parent exists in the app
        boolean canReachParent(final Activity activity, final String style) {
            // A screen outside this hierarchy never has a parent, and an empty array gives false.
            if (activity instanceof AndromoActivity) {
                for (final String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        // The first listed class that loads settles it; the rest are not tried.
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not in this app; try the next one
                    }
                }
            }
            return false;
        }
    }
}
