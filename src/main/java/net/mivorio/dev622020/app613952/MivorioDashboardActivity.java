/*
 * Shows a tappable list of dashboard titles and, on a tap, opens the entry at the same index of
 * R.array.dashboard_classes by reflection: an Activity subclass is started with an intent, and any
 * other class is built through its no-argument constructor and handed this screen through
 * runIntent(Context). The two arrays must stay the same length and in the same order.
 */
package net.mivorio.dev622020.app613952;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the entries of R.array.dashboard_titles and opens the one tapped, an
 * activity by its class, any other entry through its runIntent(Context).
 */
public class MivorioDashboardActivity extends ActionBarListDashboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes the classes array, so a titles array longer than it throws
        // ArrayIndexOutOfBoundsException here.
        String className = getResources().getStringArray(R.array.dashboard_classes)[position];
        try {
            // This needs a fully qualified class name.
            Class<?> entry = Class.forName(className);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // This covers a missing class, constructor or method and, through
            // InvocationTargetException, any exception runIntent itself throws.
            throw new IllegalStateException("Dashboard entry cannot open: " + className, e);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean isParentReachable() {
        // The start screen has no parent to navigate Up to.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
