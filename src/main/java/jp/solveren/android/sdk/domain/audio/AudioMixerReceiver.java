package jp.solveren.android.sdk.domain.audio;

import jp.solveren.android.sdk.infrastructure.memory.CopyableBuffer;

/**
 * Takes the application mixer's output, set through AudioSystem.setAudioMixerReceiver.
 */
public interface AudioMixerReceiver {
    /**
     * Called on the mixer's thread with each mixed block: 16-bit stereo PCM at
     * MixerController.SAMPLE_RATE. The buffer is only valid during the call.
     */
    void onMixed(CopyableBuffer buffer);
}
