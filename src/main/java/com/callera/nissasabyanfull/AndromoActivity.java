package com.callera.nissasabyanfull;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate has the screen build its layout through setContentView(),
 * then sets up the action bar: the title, and Up to the screen's parent. Once the screen's own
 * onCreate has run, the toolbar colours go to onToolbarSwatchReady so the screen can match them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a screen has a parent screen to go Up to.
     */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent classes is part of the app. The theme names the
         * navigation style the screen is built for; every screen of this app navigates by its
         * parent classes, so they alone decide.
         */
        public boolean isParentReachable(Activity activity, String theme) {
            // Only screens derived from this class can report a parent; any other activity gives
            // false, whatever the theme.
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).findParentClass() != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The class names of the screens Up may go to, the first one that exists being used.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * A detail screen always shows Up.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * False leaves the screen without an action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called by onCreate before anything else is looked up.
     */
    protected abstract void setContentView();

    /**
     * True when the screen colours the window (status bar) itself; the base leaves the theme's
     * window colours as they are.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar's colours are known: the swatch (the theme's colorPrimary) and the
     * toolbar theme's text colour; -1 for a colour the theme does not give.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Called when ad loading that was held back is released. The ad network is not part of this
     * build, so nothing is ever held back and the base does not call it.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first, so the action bar and any views the screen looks up afterwards
        // come from it.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and then neither Up nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // A detail screen shows Up even when no parent class is found; pressing it then
                // falls through to the Activity's own handling.
                boolean showUp = isDetailActivity() || isParentReachable();
                actionBar.setDisplayHomeAsUpEnabled(showUp);
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen's onCreate has built its views by now, so it can tint them.
        if (isToolbarEnabled()) {
            int swatchColor = ThemeAttrs.getColor(this, R.attr.colorPrimary);
            // Stays -1 when the theme sets no toolbar_theme (resource id 0).
            int textColor = -1;
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, toolbarTheme));
            }
            onToolbarSwatchReady(swatchColor, textColor);
        }
    }

    /**
     * Shows the text as the screen's title in the action bar.
     */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screens call this from onCreateOptionsMenu(Menu) after inflating their own menu. The base
     * adds no items of its own, whatever the flag asks, and returns the Activity's result.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings back a parent already in the task and drops the
                // screens above it, instead of stacking a new copy. This screen then finishes.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Any other item, or Up with no parent, goes to the Activity.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of the parent class names that names a class of the app other than this screen's,
     * or null.
     */
    private Class<?> findParentClass() {
        String[] names = getParentClassNamesArray();
        // A null array means there is no parent.
        if (names != null) {
            for (String name : names) {
                try {
                    // Each entry has to be a fully qualified class name.
                    Class<?> parent = Class.forName(name);
                    // Skipping this screen's own class keeps Up from reopening the same screen.
                    if (parent != getClass()) return parent;
                } catch (ClassNotFoundException e) {
                    // not part of this app; try the next one
                }
            }
        }
        return null;
    }
}
