package net.mivorio.dev622020.app613952;

import android.widget.AdapterView;

/**
 * Base class of list activities that handle item clicks.
 */
public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

}
