package net.mivorio.dev622020.app613952;

import android.app.Application;

/**
 * Stand-in for the push-service base application: no push service is part of this app, so this is
 * a plain Application subclass.
 */
public class AirBopApplication extends Application {
}
