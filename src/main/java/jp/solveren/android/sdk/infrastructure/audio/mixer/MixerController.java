package jp.solveren.android.sdk.infrastructure.audio.mixer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.EnumMap;

import jp.solveren.android.sdk.domain.audio.AudioMixerReceiver;
import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.NativeUtil;
import jp.solveren.android.sdk.infrastructure.audio.AudioFrame;
import jp.solveren.android.sdk.infrastructure.memory.NativeBuffer;

/**
 * The application mixer: gives the native mixer's tracks to streams, players and sources, and
 * once anything has used it, mixes them block by block on its own thread while the application is
 * in the foreground. Each mixed block goes to the speaker and to the receiver.
 */
public class MixerController implements AudioMixer, NativeAudioMixer.MixerListener {
    private static final String TAG = MixerController.class.getSimpleName();

    /** The native mixer's output: 16-bit stereo at this rate, BLOCK_FRAMES frames a block. */
    public static final int SAMPLE_RATE = 44100;
    /** What NativeAudioMixer sets the native mixer up with. */
    public static final int BLOCK_FRAMES = 1024;
    /**
     * 1024 * 1e9 / 44100 = 23,219,954 ns, about 23.2 ms a block.
     */
    private static final long BLOCK_NANOS = BLOCK_FRAMES * 1000000000L / SAMPLE_RATE;

    private final NativeAudioMixer mixer;
    /**
     * Indexed by native track number, so findFreeTrack's numbers must be below 32.
     */
    private final MixerTrack[] tracks = new MixerTrack[32];
    private final AudioFrame[] frames = new AudioFrame[32];
    private final EnumMap<MixerSourceType, MixerTrack> sources = new EnumMap<>(MixerSourceType.class);
    /**
     * 1024 frames * 2 channels * 2 bytes = 4096 bytes.
     */
    private final byte[] mixed = new byte[BLOCK_FRAMES * 4];
    private AudioMixerReceiver receiver;
    private Thread thread;
    private boolean used;
    private boolean background;

    public MixerController(NativeAudioMixer mixer) {
        this.mixer = mixer;
        mixer.setListener(this);
    }

    public synchronized boolean isActive() {
        return thread != null;
    }

    /** Gives the track a free mixer track and starts mixing; false when all are taken. */
    public synchronized boolean addTrack(MixerTrack track) {
        int trackNo = mixer.findFreeTrack();
        if (trackNo < 0) {
            Logger.w(TAG, "no free track");
            return false;
        }
        mixer.initTrack(trackNo, track.getChannelCount(), track.getSampleRate(),
                track.getLeftVolume(), track.getRightVolume());
        tracks[trackNo] = track;
        track.setTrackNo(trackNo);
        // Once set, the thread also starts again on entering the foreground.
        used = true;
        startIfIdle();
        return true;
    }

    public synchronized void removeTrack(MixerTrack track) {
        // Does nothing for a track that holds no slot.
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == track) {
                tracks[i] = null;
                mixer.releaseTrack(i);
                track.setTrackNo(-1);
            }
        }
    }

    @Override
    public synchronized void addSource(MixerSourceType type, MixerTrack track) {
        // Frees the old source's track first so it can be reused. If addTrack fails, the type has
        // no source.
        removeSource(type);
        if (addTrack(track)) {
            sources.put(type, track);
        }
    }

    @Override
    public synchronized void removeSource(MixerSourceType type) {
        MixerTrack track = sources.remove(type);
        if (track != null) {
            removeTrack(track);
        }
    }

    public synchronized void setApplicationVolume(float volume) {
        mixer.setApplicationVolume(volume);
    }

    public synchronized void setReceiver(AudioMixerReceiver receiver) {
        this.receiver = receiver;
    }

    public synchronized void onEnterBackground() {
        background = true;
        // The mixing thread sees that it is no longer the one and ends after its block.
        thread = null;
    }

    public synchronized void onEnterForeground() {
        background = false;
        startIfIdle();
    }

    private void startIfIdle() {
        if (used && !background && thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MixerController.this.run();
                }
            }, TAG);
            thread.start();
        }
    }

    private void run() {
        // Buffer of mixed.length * 4 = 16384 bytes, four blocks.
        AudioTrack speaker = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, mixed.length * 4, AudioTrack.MODE_STREAM);
        speaker.play();
        long next = System.nanoTime();
        while (mix()) {
            speaker.write(mixed, 0, mixed.length);
            // Deadlines advance from the start, not from now, so a late block is made up by
            // skipping the next sleep.
            next += BLOCK_NANOS;
            long wait = (next - System.nanoTime()) / 1000000;
            if (wait > 0) {
                NativeUtil.sleepMillis(wait);
            }
        }
        speaker.release();
    }

    /** Mixes one block into mixed; false once this thread is no longer the mixing thread. */
    private synchronized boolean mix() {
        // Checked under the lock, so a thread dropped by onEnterBackground stops before mixing
        // again.
        if (thread != Thread.currentThread()) {
            return false;
        }
        for (int i = 0; i < tracks.length; i++) {
            MixerTrack track = tracks[i];
            if (track == null) {
                continue;
            }
            int rate = Math.round(track.getSampleRate() * track.getPitch());
            int frameBytes = track.getChannelCount() * 2;
            if (frames[i] == null) {
                frames[i] = new AudioFrame();
            }
            // Frames needed per block, rounded up from BLOCK_FRAMES * rate / 44100. At pitch 1,
            // 22050 Hz gives 512 and 48000 Hz gives 1115.
            frames[i].reset((int) ((BLOCK_FRAMES * (long) rate + SAMPLE_RATE - 1) / SAMPLE_RATE) * frameBytes);
            // A paused track gets an empty frame and keeps its slot.
            if (track.isActive()) {
                track.getNextData(0, frames[i]);
            }
            mixer.setTrackVolume(i, track.getLeftVolume(), track.getRightVolume());
            // After getNextData, position is the byte count given, passed on as whole frames.
            mixer.setTrackParameter(i, frames[i].data, frames[i].data.position() / frameBytes, rate,
                    track.hasReachedEOS());
        }
        mixer.process();
        return true;
    }

    @Override
    public void onMixed(NativeBuffer outputBuffer) {
        outputBuffer.copyTo(mixed);
        if (receiver != null) {
            receiver.onMixed(outputBuffer);
        }
    }

    /** The native mixer let the track go after its last data. */
    @Override
    public void onTrackReleased(int trackNo) {
        // The track may already be gone through stop or removeSource.
        if (tracks[trackNo] != null) {
            removeTrack(tracks[trackNo]);
        }
    }

    // No aux tracks are given out, so these never come.
    @Override
    public void onAuxTrackReleased(int trackNo) {
    }

    @Override
    public void onMixedWithAux(NativeBuffer outputBuffer) {
    }
}
