package net.mivorio.dev622020.app613952;

/**
 * When an interstitial helper runs the action that waits for its ad: the values of
 * {@link InterstitialHelperBase#getState()}.
 */
public final class InterstitialMode {

    /** Run the action before the ad is displayed. */
    public static final int RUN_BEFORE_SHOW = 1;
    /** Run the action right after the ad is displayed. */
    public static final int RUN_AFTER_SHOW = 2;
    /** Run the action when the ad is closed; a failed ad leaves it waiting. */
    public static final int RUN_ON_CLOSE = 3;
    /** Run the action when the ad is closed or fails. */
    public static final int RUN_ON_CLOSE_OR_FAIL = 4;

    private InterstitialMode() {
    }
}
