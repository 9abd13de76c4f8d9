package com.melsano.wannaone;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the layout, installs its Toolbar, offers Up when a parent screen is
 * reachable, reports the toolbar colours once the screen has built its views, and calls
 * onDelayedAdLoad a while after the screen starts.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MILLIS = 2000L;

    /**
     * Decides whether a screen has a parent to go Up to: one of the classes named by
     * getParentClassNamesArray that is another activity of this app.
     */
    public static class ParentResolver {
        public ParentResolver() {}

        public boolean isReachable(AndromoActivity activity, String navStyle) {
            return "material".equals(navStyle) && findParent(activity) != null;
        }

        ComponentName findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            PackageManager pm = activity.getPackageManager();
            for (String name : names) {
                if (name == null || name.length() == 0 || name.equals(activity.getClass().getName())) {
                    continue;
                }
                ComponentName component = new ComponentName(activity, name);
                try {
                    pm.getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return null;
        }
    }

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    private Toolbar toolbar;

    protected abstract boolean isParentReachable();

    protected abstract void setContentView();

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own onCreate has built its views by now.
        int swatch = -1;
        int swatchText = -1;
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            swatch = ((ColorDrawable) background).getColor();
            swatchText = ThemeUtils.getForegroundColor(swatch);
        }
        onToolbarSwatchReady(swatch, swatchText);
    }

    protected void setToolbarTitle(int resId) {
        if (toolbar != null) {
            toolbar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The toolbar's colour and the colour of text on it, -1 for none. */
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    /** Called once the delayed ad load is due; the screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    /** Every screen passes false for addShareItem: its menu resource holds the share item. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareItem) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = new ParentResolver().findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
