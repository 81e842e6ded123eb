package jp.solveren.android.sdk.infrastructure.audio.playback;

import java.nio.ByteBuffer;

/**
 * A whole sound decoded to 16-bit PCM, its channels interleaved.
 */
public class DecodedSample {
    private final byte[] pcm;
    private final int channelCount;
    private final int sampleRate;

    public DecodedSample(byte[] pcm, int channelCount, int sampleRate) {
        this.pcm = pcm;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getFrameCount() {
        // Trailing bytes short of a frame are dropped: 4410 stereo bytes give 1102 frames.
        return pcm.length / (2 * channelCount);
    }

    /** Copies frames from the given one on into dest, as many as it has room for; returns how many. */
    public int copyFrames(int from, ByteBuffer dest) {
        int frameBytes = 2 * channelCount;
        // Copies whole frames only. Starting at or past the end gives 0 and copies nothing.
        int frames = Math.min(getFrameCount() - from, dest.remaining() / frameBytes);
        if (frames <= 0) {
            return 0;
        }
        dest.put(pcm, from * frameBytes, frames * frameBytes);
        return frames;
    }
}
