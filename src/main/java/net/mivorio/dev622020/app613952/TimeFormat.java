package net.mivorio.dev622020.app613952;

/**
 * Formats player times for the seek-bar labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * @param millis A position or duration in milliseconds, as AudioService reports them.
     * @return Minutes and two-digit seconds, "m:ss": 65 000 gives "1:05", an hour "60:00".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
