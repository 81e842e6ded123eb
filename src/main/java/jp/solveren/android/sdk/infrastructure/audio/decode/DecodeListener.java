package jp.solveren.android.sdk.infrastructure.audio.decode;

import jp.solveren.android.sdk.infrastructure.audio.playback.DecodedSample;

/**
 * Hears the results of an AudioDecodeLoader, on its thread.
 */
public interface DecodeListener {
    /**
     * Calls come one at a time, in the order requests were queued.
     */
    void onDecodeComplete(DecodeRequest request, DecodedSample sample);

    void onDecodeFailed(DecodeRequest request);
}
