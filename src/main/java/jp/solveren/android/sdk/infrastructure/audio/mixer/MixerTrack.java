package jp.solveren.android.sdk.infrastructure.audio.mixer;

import jp.solveren.android.sdk.infrastructure.audio.AudioFrame;

/**
 * Something the mixer plays on one of its tracks: it pulls 16-bit PCM from it once per block.
 */
public interface MixerTrack {
    int getChannelCount();

    /**
     * Together with getPitch, this sets how many frames the mixer takes each block.
     */
    int getSampleRate();

    /**
     * The value is -1 while the track holds no mixer track.
     */
    void setTrackNo(int trackNo);

    int getTrackNo();

    float getLeftVolume();

    float getRightVolume();

    /** The playback rate: 2 plays twice as fast and an octave higher. */
    float getPitch();

    /** False while paused: the track then gives no data and stays silent. */
    boolean isActive();

    /** True once the last data was given: the mixer lets the track go after playing it. */
    boolean hasReachedEOS();

    /** Puts up to the frame's limit of PCM into it, waiting at most timeoutUs. */
    void getNextData(int timeoutUs, AudioFrame result);
}
