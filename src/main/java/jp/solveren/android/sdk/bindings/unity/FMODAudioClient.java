/*
 * Bridges audio buffers delivered by a native callback into the audio mixer as a premixed track.
 * setup starts the native side, reads back its sample rate and channel count, builds the format
 * and registers with the mixer. Native code then calls onNativeDSPRead with each buffer, which is
 * appended to a lazily created queue that the mixer drains through getNextData. The queue reports
 * its fill state back through onBufferStateChange, and incoming buffers are dropped while that
 * state is FULL.
 */
package jp.solveren.android.sdk.bindings.unity;

import android.media.AudioFormat;
import android.media.MediaFormat;

import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.audio.AudioBufferQueue;
import jp.solveren.android.sdk.infrastructure.audio.AudioFrame;
import jp.solveren.android.sdk.infrastructure.audio.mixer.AudioMixer;
import jp.solveren.android.sdk.infrastructure.audio.mixer.AudioMixer.MixerSourceType;
import jp.solveren.android.sdk.infrastructure.audio.mixer.MixerTrack;
import jp.solveren.android.sdk.infrastructure.memory.NativeBuffer;

public class FMODAudioClient implements AudioBufferQueue.AudioTrackSource, MixerTrack {

    private static final String tag = FMODAudioClient.class.getCanonicalName();

    private final AudioMixer mixer;

    private int trackNo;
    private int bufferState;
    private int sampleRate;

    private int channelCount;
    private int channelMask;

    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;

    private float pitch = 1.0f;

    private AudioBufferQueue audioBufferQueue;
    private MediaFormat format;

    public FMODAudioClient(AudioMixer mixer) {
        this.mixer = mixer;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelMask() {
        return channelMask;
    }

    public MediaFormat getFormat() {
        return format;
    }

    @Override
    public void setTrackNo(int trackNo) {
        this.trackNo = trackNo;
    }

    @Override
    public int getTrackNo() {
        return trackNo;
    }

    @Override
    public float getLeftVolume() {
        return leftVolume;
    }

    @Override
    public float getRightVolume() {
        return rightVolume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean hasReachedEOS() {
        return false;
    }

    @Override
    public void getNextData(int timeoutUs, AudioFrame result) {
        // Until the first native buffer arrives there is no queue, and reads leave result
        // untouched.
        if (audioBufferQueue == null) {
            return;
        }

        try {
            audioBufferQueue.readData(timeoutUs, result);
        } catch (Exception ex) {
            Logger.e(tag, "exception ; ", ex);
        }
    }

    @Override
    public void onBufferStateChange(int newState) {
        // Shared with onNativeDSPRead, which stops writing while this holds FULL.
        bufferState = newState;
    }

    private native boolean native_setup();

    private native boolean native_terminate();

    private native int native_getSampleRate();

    private native int native_getChannels();

    public void setup() {

        boolean result = native_setup();
        // On failure nothing else is set: rate and channel count stay 0, format stays null and the
        // mixer never receives this source.
        if (!result) {
            Logger.d(tag, "Failed to setup FMODAudioClient");
            return;
        }

        // Rate and channel count come from the native side, so they are read only after
        // native_setup has succeeded.
        sampleRate = native_getSampleRate();
        channelCount = native_getChannels();

        Logger.d(tag, "FMOD channels=" + channelCount + ", samplerate=" + sampleRate);
        channelMask = (channelCount == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;

        format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/wav");
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask);

        mixer.addSource(MixerSourceType.PREMIXED, this);
    }

    public void onNativeDSPRead(NativeBuffer buffer) {

        // Drop the data while the queue reports itself full
        if (bufferState == AudioBufferQueue.BufferState.FULL) {
            return;
        }

        if (audioBufferQueue == null) {
            // Created on the first buffer with this object as the state listener, so FULL and
            // WRITABLE changes arrive through onBufferStateChange.
            audioBufferQueue = new AudioBufferQueue(65534, 32767, this);
        }

        audioBufferQueue.writeNative(buffer, false);
    }

    public void terminate() {
        boolean result = native_terminate();
        // If native shutdown fails, the source stays registered with the mixer.
        if (!result) {
            Logger.d(tag, "Failed to terminate FMODAudioClient");
            return;
        }
        mixer.removeSource(MixerSourceType.PREMIXED);
    }

    /**
     * このオブジェクトを解放します。
     */
    public void release() {
        terminate();
    }
}
