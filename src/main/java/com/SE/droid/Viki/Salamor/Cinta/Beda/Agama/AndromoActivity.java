package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook,
 * installs the layout's R.id.toolbar as the action bar when the screen wants a toolbar, and offers
 * Up when the parent screen (the first entry of getParentClassNamesArray()) can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: the screen names a parent other than itself,
     * and the app declares that parent as an activity. Every caller passes the style "material",
     * the only navigation style of this app (Up in the toolbar), so the style does not change the
     * answer.
     */
    public static class NavigationChecker {

        public NavigationChecker() {
        }

        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0
                    || parents[0].equals(activity.getClass().getName())) {
                return false;
            }
            Intent intent = new Intent().setClassName(activity, parents[0]);
            return activity.getPackageManager().resolveActivity(intent, 0) != null;
        }
    }

    /** Sets the screen's layout; onCreate calls it before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the parent screen(s); Up leads to the first one. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflates there exist: the toolbar
     * colours are handed on as -1 (the theme's own), and delayed ads may load.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called with the toolbar's background and title colours; -1 in either means the theme's
     * colour. The base has nothing to tint.
     */
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int titleTextColor) {
    }

    /** Called once the screen is set up and ads may load; screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    /**
     * The end of a screen's onCreateOptionsMenu(Menu): the screen has already inflated its items
     * with the inflater. The base adds no items of its own, so the flag (false at every caller)
     * switches nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
