package net.mivorio.dev622020.app613952;

/**
 * Process-wide singleton created at start-up (initialization-on-demand holder).
 */
public class StartupManager {

    private StartupManager() {
    }

    public static class Holder {
        public static final StartupManager INSTANCE = new StartupManager();
    }
}
