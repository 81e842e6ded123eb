/*
 * Plays a sound through the mixer instead of Android's player. prepare decodes the whole data
 * source into memory; start registers the player as a mixer track, and the mixer pulls frames
 * through getNextData. Position, sample and ended are changed under this object's lock, so
 * decoding, seeking and the mixer's reads never interleave. The flags are volatile so the mixer
 * can read them without locking. Calls go setDataSource, prepare, then start; before a successful
 * prepare, start and seekTo do nothing.
 */
package jp.solveren.android.sdk.bindings.android;

import android.content.Context;

import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.audio.AudioFrame;
import jp.solveren.android.sdk.infrastructure.audio.decode.AudioDecodeBitExtender;
import jp.solveren.android.sdk.infrastructure.audio.decode.AudioDecodeLoader;
import jp.solveren.android.sdk.infrastructure.audio.mixer.MixerController;
import jp.solveren.android.sdk.infrastructure.audio.mixer.MixerTrack;
import jp.solveren.android.sdk.infrastructure.audio.playback.DecodedSample;

/**
 * Media player on the mixer: prepare decodes the whole data source, start plays it on a mixer
 * track.
 */
public class NicoMediaPlayer implements NicoMediaPlayerItf, MixerTrack {
    private static final String TAG = NicoMediaPlayer.class.getSimpleName();

    private final Context context;
    private final MixerController mixer;
    private final AudioDecodeBitExtender bitExtender;
    /**
     * Only prepare reads it.
     */
    private String dataSource;
    /**
     * Null before prepare, after a failed decode and after release.
     */
    private volatile DecodedSample sample;
    /**
     * Counted in frames, not milliseconds; seekTo converts.
     */
    private int position;
    /**
     * -1 while off the mixer; start adds the track only while it is negative.
     */
    private volatile int trackNo = -1;
    private volatile float leftVolume = 1f;
    private volatile float rightVolume = 1f;
    private volatile boolean looping;
    private volatile boolean playing;
    private volatile boolean ended;

    public NicoMediaPlayer(Context context, MixerController mixer, AudioDecodeBitExtender bitExtender) {
        this.context = context;
        this.mixer = mixer;
        this.bitExtender = bitExtender;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    @Override
    public boolean isPlaying() {
        // Turns false by itself once a non-looping sound reaches its end, with no call to pause.
        return playing && !ended;
    }

    @Override
    public void pause() {
        // The track stays on the mixer and keeps its position, so a later start resumes here.
        playing = false;
    }

    @Override
    public void prepare() {
        // Decoding runs outside the lock so that a long decode does not hold up getNextData on the
        // mixer's thread.
        DecodedSample decoded = AudioDecodeLoader.decode(context, dataSource, bitExtender);
        if (decoded == null) {
            Logger.e(TAG, "can't decode " + dataSource);
        }
        // Sample, position and ended are replaced together, so getNextData never pairs the new
        // sample with an old position.
        synchronized (this) {
            sample = decoded;
            position = 0;
            ended = false;
        }
    }

    @Override
    public void release() {
        // The track leaves the mixer before its sample is dropped.
        stop();
        sample = null;
    }

    @Override
    public void seekTo(int msec) {
        synchronized (this) {
            if (sample != null) {
                // At 44100 Hz, 1500 ms gives 1500 * 44100 / 1000 = 66150 frames. The long math
                // keeps products past about 48,700 ms from overflowing int. Seeking past the end
                // lands on the last frame count.
                position = (int) Math.min((long) msec * sample.getSampleRate() / 1000, sample.getFrameCount());
                // This lets a sound that had ended play again from the sought point.
                ended = false;
            }
        }
    }

    @Override
    public void setDataSource(String path) {
        dataSource = path;
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    /** Plays on from where it is, or from the start once it has played to the end. */
    @Override
    public void start() {
        synchronized (this) {
            if (sample == null) {
                return;
            }
            // After the end, start plays again from frame 0.
            if (ended) {
                position = 0;
                ended = false;
            }
            playing = true;
        }
        // If the mixer refuses the track, playing is reset so that isPlaying reports false.
        if (trackNo < 0 && !mixer.addTrack(this)) {
            playing = false;
        }
    }

    @Override
    public void stop() {
        // isActive turns false before the track is removed.
        playing = false;
        mixer.removeTrack(this);
        synchronized (this) {
            // The next start plays from the beginning.
            position = 0;
        }
    }

    @Override
    public int getChannelCount() {
        // Valid only after a successful prepare, since it reads the decoded sample.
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
        // Played at its own speed; the pitch is never changed.
        return 1f;
    }

    @Override
    public boolean isActive() {
        return playing && !ended;
    }

    @Override
    public boolean hasReachedEOS() {
        return ended;
    }

    @Override
    public synchronized void getNextData(int timeoutUs, AudioFrame result) {
        // Copying repeats until a copy returns no frames short of the end, or the sound ends. At
        // the end, a looping sound wraps to frame 0; otherwise ended is set, which stops the loop.
        while (!ended) {
            int copied = sample.copyFrames(position, result.data);
            position += copied;
            if (position < sample.getFrameCount()) {
                if (copied == 0) {
                    return;
                }
            } else if (looping && position > 0) {
                position = 0;
            } else {
                ended = true;
            }
        }
    }
}
