/*
 * Takes left and right float sample arrays pushed from the engine and has native code turn them
 * into bytes. It queues those bytes so the audio mixer can pull them as a premixed track through
 * getNextData. setup must come first: it records the format, registers with the mixer and then
 * starts the native side. terminate undoes the registration and stops the native side.
 */
package jp.solveren.android.sdk.bindings.unity;

import android.media.AudioFormat;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.audio.AudioBufferQueue;
import jp.solveren.android.sdk.infrastructure.audio.AudioFrame;
import jp.solveren.android.sdk.infrastructure.audio.mixer.AudioMixer;
import jp.solveren.android.sdk.infrastructure.audio.mixer.AudioMixer.MixerSourceType;
import jp.solveren.android.sdk.infrastructure.audio.mixer.MixerTrack;

public class AudioListenerClient implements AudioBufferQueue.AudioTrackSource, MixerTrack {
    
    private static final String tag = AudioListenerClient.class.getCanonicalName();
    
    private final AudioMixer mixer;
    
    private int channelCount;
    private int sampleRate;
    private int trackNo;
    private int bufferState;
    
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    
    private float pitch = 1.0f;
    
    private int channelMask;
    
    private AudioBufferQueue audioBufferQueue;
    private MediaFormat format;
    
    public AudioListenerClient(AudioMixer mixer) {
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
        // No queue exists until onUpdateAudioData has converted its first chunk, so early mixer
        // reads leave result untouched.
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
        
    }

    private native void native_setup(int sampleRate, int chanelCount);

    private native void native_terminate();
    
    private native byte[] native_addAudioData(float[] dataLeft, float[] dataRight);
    
    private native int native_getNumberOfRequiredAudioSamples(float dt);

    /**
     * Asks the native side how many samples the caller should supply for a frame lasting dt, and
     * passes that count back unchanged.
     */
    public int getNumberOfRequiredAudioSamples(float dt) {
        return native_getNumberOfRequiredAudioSamples(dt);
    }
    
    public void setup(int sampleRate, int chanelCount){
        
        this.sampleRate = sampleRate;
        this.channelCount = chanelCount;
        
        Logger.d(tag, "AudioSettings channels=" + chanelCount + ", samplerate=" + sampleRate);
        // Only a count of exactly 2 gives a stereo mask; 1, 6 or any other value falls back to
        // mono.
        channelMask = (chanelCount == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        
        format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/wav");
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, chanelCount);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask);
        
        // Registration comes before native_setup, so the mixer may call getNextData before any
        // data exists, which the null-queue check covers.
        mixer.addSource(MixerSourceType.PREMIXED, this);
        
        native_setup(sampleRate, chanelCount);
    }
    
    public void onUpdateAudioData(float[] dataLeft, float[] dataRight){

        if (dataLeft == null) {
            return;
        }

        if (dataLeft.length == 0) {
            return;
        }

        // Mono input may pass a null right array, but stereo input needs a right array of the same
        // length, otherwise the chunk is dropped.
        if (channelCount == 2 && (dataRight == null || dataLeft.length != dataRight.length)) {
            return;
        }

        byte[] result = native_addAudioData(dataLeft, dataRight);

        // A null result from the native conversion means there is nothing to queue for this call.
        if (result != null) {
            if (audioBufferQueue == null) {
                audioBufferQueue = new AudioBufferQueue(65534, 65534, this);
                // The very first chunk is written without any size check, since the new queue
                // starts empty.
                bufferState = AudioBufferQueue.BufferState.WRITABLE;
            } else {
                // Stop writing when the queue fills past the upper mark, resume below the lower mark
                int bufferSize = audioBufferQueue.getBufferedSize();
                if (bufferState == AudioBufferQueue.BufferState.WRITABLE && bufferSize > 49149) {
                    bufferState = AudioBufferQueue.BufferState.FULL;
                } else if (bufferState == AudioBufferQueue.BufferState.FULL && bufferSize < 65535 / 4) {
                    bufferState = AudioBufferQueue.BufferState.WRITABLE;
                }
            }

            if (bufferState == AudioBufferQueue.BufferState.WRITABLE) {
                // Bytes are wrapped in the device's native byte order; when write reports 0 the
                // chunk is lost after the warning.
                int written = audioBufferQueue.write(ByteBuffer.wrap(result).order(ByteOrder.nativeOrder()), false);
                if (written == 0) {
                    Logger.w(tag, "can't write to buffer");
                }
            }
        }
    }
    
    public void terminate() {
        // Removal is by source type, not by instance, and happens before the native side shuts
        // down.
        mixer.removeSource(MixerSourceType.PREMIXED);
        native_terminate();
    }

    /**
     * このオブジェクトを解放します。
     */
    public void release() {
        terminate();
    }
}
