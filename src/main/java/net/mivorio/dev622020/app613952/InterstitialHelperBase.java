package net.mivorio.dev622020.app613952;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

/**
 * Base class for interstitial helper classes that encapsulates basic functionality
 * related to the calling activity, ad state or audio state.
 * <p/>
 * Everything that's specific to ad type is handled by the specific subclass.
 */
public abstract class InterstitialHelperBase {

	boolean canShowAd = true;

	static Context appContext;
	private Runnable pendingAction;
	private static AudioServiceReceiver audioReceiver;
	static boolean audioStarted;

	// Set to true when the receiver expects the current audio item
	// to be returned in the next paused broadcast.
	static boolean awaitingCurrentItem;
	static AudioItem currentAudioItem;

	// Registers the receiver for audio service state changes, once.
	static void registerAudioReceiver(Context context) {
		// The receiver is static, so one registration serves all helpers. Repeat calls are ignored
		// until unregister clears it.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app613952.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, filter);
		}
	}

	static void unregisterAudioReceiver(Context context) {
		if (audioReceiver != null) {
			// Attempt to unregister the receiver.
			try {
				// Unregistering a receiver this context does not hold throws
				// IllegalArgumentException. The field is cleared anyway, so a later register can
				// succeed.
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			}

			// The BroadcastReceiver is no longer needed.
			audioReceiver = null;
		}
	}

	/**
	 * Runs the action at most once; clearing it turns later calls from show, onAdClosed or
	 * onAdFailed into no-ops.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract int getState();

	/**
	 * @param activity that will display the ad
	 */
	protected abstract boolean canShow(Activity activity);

	/**
	 * Shows the ad and runs the pending action at the point given by the current state.
	 *
	 * @param activity  that will display the ad
	 * @param pendingAction to run before, after or once the ad is done, depending on the state
	 * @return true if an ad was actually shown
	 */
	public final boolean show(Activity activity, Runnable pendingAction) {
		// Replaces any action still pending from an earlier show.
		this.pendingAction = pendingAction;

		if (getState() == InterstitialMode.RUN_BEFORE_SHOW) {
			// This clears pendingAction, so the later runPendingAction in this method does nothing
			// for this mode.
			runPendingAction();
			AdLoader.onInterstitialFinished();
		}

		final boolean shown = displayAd(activity);
		// Once an ad is shown, the action waits for onAdClosed or onAdFailed, except in
		// RUN_AFTER_SHOW. If no ad is shown, it runs right away.
		if (shown && getState() != InterstitialMode.RUN_AFTER_SHOW)
			return true;

		runPendingAction();
		AdLoader.onInterstitialFinished();

		return shown;
	}

	protected abstract boolean isLoaded();

	/**
	 * Displays the ad.
	 *
	 * @param activity that will display the ad
	 * @return true if an ad was actually shown
	 */
	protected abstract boolean displayAd(Activity activity);

	/**
	 * Does nothing by default.
	 *
	 * @param activity the current activity
	 */
	protected void onActivityReady(Activity activity) {
	}

	protected final void onAdClosed() {
		if (getState() == InterstitialMode.RUN_ON_CLOSE || getState() == InterstitialMode.RUN_ON_CLOSE_OR_FAIL)
			runPendingAction();

		AdLoader.onInterstitialFinished();
	}

	/**
	 * Only RUN_ON_CLOSE_OR_FAIL runs the action on failure. In RUN_ON_CLOSE it stays pending until
	 * a later show replaces it.
	 */
	protected final void onAdFailed() {
		if (getState() == InterstitialMode.RUN_ON_CLOSE_OR_FAIL)
			runPendingAction();

		AdLoader.onInterstitialFinished();
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Safety-check the incoming broadcast.
			if (intent == null) {
				return;
			}

			if ("net.mivorio.dev622020.app613952.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				// Read the current playback state from the provided extra.
				String stateString = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.STATE");
				if (stateString == null) {
					return;
				}
				AudioService.PlaybackState currentState;
				try {
					// Unknown state names make valueOf throw, and such broadcasts are ignored.
					currentState = AudioService.PlaybackState.valueOf(stateString);
				} catch (IllegalArgumentException iae) {
					return;
				}

				switch (currentState) {

					// In the paused state, store the current item if it is awaited.
					case Paused:
						if (awaitingCurrentItem) {
							Parcelable item;
							try {
								// Any failure reading the extra counts as no item.
								item = intent.getParcelableExtra("net.mivorio.dev622020.app613952.extra.CURRENT_ITEM");
							} catch (RuntimeException re) {
								item = null;
							}
							// A missing or non-AudioItem extra clears currentAudioItem. The flag
							// is reset either way, so only the first paused broadcast after the
							// request is used.
							currentAudioItem = (item instanceof AudioItem) ? (AudioItem) item : null;
							awaitingCurrentItem = false;
						}
						break;

					// In other states, do nothing.
					default:
						break;
				}
			}
		}
	}
}
