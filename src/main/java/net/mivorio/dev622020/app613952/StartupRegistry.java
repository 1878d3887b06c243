package net.mivorio.dev622020.app613952;

/**
 * Second process-wide singleton created at start-up (initialization-on-demand holder).
 */
public class StartupRegistry {

    private StartupRegistry() {
    }

    public static class Holder {
        public static final StartupRegistry INSTANCE = new StartupRegistry();
    }
}
