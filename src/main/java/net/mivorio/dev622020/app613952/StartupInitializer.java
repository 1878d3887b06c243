package net.mivorio.dev622020.app613952;

/**
 * Start-up hook run once from MivorioApplication.onCreate; this app has nothing more to set up
 * there.
 */
public class StartupInitializer {

    public static void initialize() {
    }
}
