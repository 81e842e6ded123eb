/*
 * play stores the sample and settings and asks MixerController.addTrack for a track; the mixer's
 * thread then calls getNextData once per block and reads volumes, pitch, isActive and
 * hasReachedEOS, which are volatile so that setters on other threads take effect on the next
 * block. ended becomes true when the sample runs out with no loops left, on stop, or when no track
 * is free, and the mixer then lets the track go. The object lock guards sample, position and loop
 * between play, setLoop and getNextData.
 */
package jp.solveren.android.sdk.infrastructure.audio.playback;

import jp.solveren.android.sdk.infrastructure.audio.AudioFrame;
import jp.solveren.android.sdk.infrastructure.audio.mixer.MixerController;
import jp.solveren.android.sdk.infrastructure.audio.mixer.MixerTrack;

/**
 * One playing of a decoded sample on a mixer track, as a sound pool's stream. Loop counts as in
 * Android's SoundPool: 0 plays once, -1 for ever, n repeats n more times.
 */
public class AudioStream implements MixerTrack {
    private final MixerController mixer;
    private DecodedSample sample;
    private int streamId;
    private volatile int priority;
    private int loop;
    private int position;
    private volatile int trackNo = -1;
    private volatile float leftVolume;
    private volatile float rightVolume;
    private volatile float rate;
    private volatile boolean paused;
    private volatile boolean ended;

    public AudioStream(MixerController mixer) {
        this.mixer = mixer;
    }

    public void play(DecodedSample sample, int streamId, float leftVolume, float rightVolume,
                     int priority, int loop, float rate) {
        synchronized (this) {
            this.sample = sample;
            this.streamId = streamId;
            this.leftVolume = leftVolume;
            this.rightVolume = rightVolume;
            this.priority = priority;
            this.loop = loop;
            this.rate = rate;
            position = 0;
            // An empty sample ends at once: with loop -1, getNextData would otherwise wrap to
            // position 0 for ever without copying anything.
            ended = sample.getFrameCount() == 0;
        }
        // Called outside this object's lock: mix holds the mixer's lock while calling getNextData,
        // which takes this one, so taking them the other way round could deadlock.
        if (!ended && !mixer.addTrack(this)) {
            ended = true;
        }
    }

    public int getStreamId() {
        return streamId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void stop() {
        // Set before removal so any block mixed in between gives no data and reports EOS.
        ended = true;
        mixer.removeTrack(this);
    }

    public void release() {
        stop();
    }

    public synchronized void setLoop(int loop) {
        this.loop = loop;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    @Override
    public int getChannelCount() {
        return sample.getChannelCount();
    }

    @Override
    public int getSampleRate() {
        return sample.getSampleRate();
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
        return rate;
    }

    /** Playing: neither paused nor over. */
    @Override
    public boolean isActive() {
        return !paused && !ended;
    }

    @Override
    public boolean hasReachedEOS() {
        return ended;
    }

    @Override
    public synchronized void getNextData(int timeoutUs, AudioFrame result) {
        // With 1000 frames, position 900, room for 300 frames and loop 1: 100 are copied, position
        // wraps to 0 and loop drops to 0, 200 more are copied, then a copy of 0 returns.
        while (!ended) {
            int copied = sample.copyFrames(position, result.data);
            position += copied;
            if (position < sample.getFrameCount()) {
                // Frames remain but none were copied, so the frame is full.
                if (copied == 0) {
                    return;
                }
            } else if (loop == 0) {
                ended = true;
            } else {
                // -1 is never decremented, so it repeats for ever.
                if (loop > 0) {
                    loop--;
                }
                position = 0;
            }
        }
    }
}
