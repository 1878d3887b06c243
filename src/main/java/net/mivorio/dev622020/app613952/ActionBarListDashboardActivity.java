package net.mivorio.dev622020.app613952;

import android.widget.AdapterView;

/**
 * Base class of dashboard list activities that handle item clicks.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}
