package net.mivorio.dev622020.app613952;

/**
 * Base of the app's dashboard screens, the start of the screen tree.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
