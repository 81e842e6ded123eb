package jp.solveren.android.sdk.bindings.android;

import jp.solveren.android.sdk.infrastructure.audio.mixer.MixerController;

/**
 * A player or pool that starts on Android's own and moves, once, onto the mixer.
 */
public interface OnewayMixerSwitchable {
    /**
     * Once true it stays true. No call moves the player or pool back off the mixer.
     */
    boolean hasSwitched();

    /** Returns false when it had switched already. */
    boolean switchMixer(MixerController mixer);
}
