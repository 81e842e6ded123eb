/*
 * Opens the microphone as mono 16-bit PCM at the mixer's sample rate, using the smallest buffer
 * AudioRecord allows. When that size is not positive, no recorder is made, and
 * isRecorderStateInitialized reports false.
 */
package jp.solveren.android.sdk.bindings.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import jp.solveren.android.sdk.infrastructure.audio.mixer.MixerController;

/**
 * The microphone at the mixer's rate; AudioSystem asks it whether the device can record.
 */
public class NicoAudioRecorder {
    private final AudioRecord recorder;

    public NicoAudioRecorder(Context context, MixerController mixer) {
        // getMinBufferSize returns a negative error value when the device cannot record in this
        // format.
        int size = AudioRecord.getMinBufferSize(MixerController.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        recorder = size > 0 ? new AudioRecord(MediaRecorder.AudioSource.MIC, MixerController.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size) : null;
    }

    public boolean isRecorderStateInitialized() {
        // A constructed AudioRecord can still fail to initialize, so its state is checked as well.
        return recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED;
    }

    public void release() {
        // The recorder is null when the buffer size query failed.
        if (recorder != null) {
            recorder.release();
        }
    }
}
