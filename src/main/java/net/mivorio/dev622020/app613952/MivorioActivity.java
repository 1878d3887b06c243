package net.mivorio.dev622020.app613952;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view through the subclass's hook, sets up the
 * toolbar as the action bar and navigates Up to the parent activity.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Answers whether an activity's parent screen can be reached: one of the classes its
     * getParentClassNamesArray() names is an activity of this app.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String flavor) {
            return activity instanceof MivorioActivity
                    && ((MivorioActivity) activity).getParentIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorAccent});
            onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
            colors.recycle();
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return An intent for the first parent class that is an activity of this app, or null.
     */
    Intent getParentIntent() {
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            if (intent.resolveActivity(getPackageManager()) != null) return intent;
        }
        return null;
    }

    /** Called with the toolbar's background and accent colours once the screen is built. */
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();
}
