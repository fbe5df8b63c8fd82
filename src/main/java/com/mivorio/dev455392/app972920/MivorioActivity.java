package com.mivorio.dev455392.app972920;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: sets the page's layout through the setContentView() hook, makes the
 * layout's toolbar the action bar, and sends Up to the parent page named by the page.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether the page's parent can be reached: one of its parent class names must be an
     * activity of this app other than the page itself.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            return getParentClass(activity) != null;
        }
    }

    static Class<?> getParentClass(MivorioActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException ignore) {
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The toolbar's colours are the theme's: its background is colorPrimary, and -1 leaves
            // the text colour to the page's toolbar theme.
            TypedValue value = new TypedValue();
            int background = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
            onToolbarSwatchReady(background, -1);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, getParentClass(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when ads may be loaded again; a page reloads its content ad.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background and text colours; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
