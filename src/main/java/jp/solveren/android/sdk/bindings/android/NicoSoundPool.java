/*
 * Plays decoded audio samples through a mixer behind a SoundPool-like API. load hands each path to
 * an AudioDecodeLoader and returns a new sample id at once. The loader reports back through
 * onDecodeComplete or onDecodeFailed, which store the DecodedSample in loadedSamples and notify
 * the listener. play looks the sample up, frees a slot by priority when the pool is full, and
 * starts an AudioStream on the mixer. Each stream is tracked in the priority-ordered activeStreams
 * list and also in streamsById, which the per-stream controls use. Sample and stream ids start at
 * 1, so 0 is what play returns when nothing was started.
 */
package jp.solveren.android.sdk.bindings.android;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.audio.AudioSystem;
import jp.solveren.android.sdk.infrastructure.audio.decode.AudioDecodeLoader;
import jp.solveren.android.sdk.infrastructure.audio.decode.DecodeListener;
import jp.solveren.android.sdk.infrastructure.audio.decode.DecodeRequest;
import jp.solveren.android.sdk.infrastructure.audio.mixer.MixerController;
import jp.solveren.android.sdk.infrastructure.audio.playback.AudioStream;
import jp.solveren.android.sdk.infrastructure.audio.playback.DecodedSample;

public class NicoSoundPool implements NicoSoundPoolItf, DecodeListener {

    /**
     * Orders streams by ascending priority, so after a sort index 0 holds the lowest-priority
     * stream, the one play evicts first.
     */
    private final class PriorityComparator implements Comparator<AudioStream> {
        @Override
        public final int compare(AudioStream first, AudioStream second) {
            int firstPriority = first.getPriority();
            int secondPriority = second.getPriority();

            if (firstPriority > secondPriority) {
                return 1;
            } else {
                return firstPriority != secondPriority ? -1 : 0;
            }
        }
    }

    private static final String TAG = "NicoSoundPool";
    private final AudioDecodeLoader decodeLoader;
    /**
     * Kept sorted by ascending priority, so the head is always the first candidate for eviction in
     * play.
     */
    private final List<AudioStream> activeStreams = new ArrayList<>();
    /**
     * Capacity of activeStreams, held between 1 and 32 by the constructor.
     */
    private final int maxStreams;
    private boolean released;
    /**
     * Streams paused by autoPause, to be resumed and then forgotten by autoResume.
     */
    private final List<AudioStream> pausedStreams = new ArrayList<>();
    private final MixerController audioMixer;
    /**
     * Both counters are pre-incremented, so the first sample and stream ids are 1 and 0 never
     * names a real one.
     */
    private final AtomicInteger nextSampleId = new AtomicInteger();
    private final AtomicInteger nextStreamId = new AtomicInteger();
    private OnLoadCompleteListener listener;
    private final SparseArray<DecodedSample> loadedSamples = new SparseArray<>();
    private final SparseArray<AudioStream> streamsById = new SparseArray<>();

    public NicoSoundPool(Context context, int maxStreams, MixerController mixer) {
        // Out-of-range capacities are clamped rather than rejected: 0 becomes 1 and 40 becomes 32.
        if (maxStreams <= 0) {
            this.maxStreams = 1;
        } else if (maxStreams > 32) {
            this.maxStreams = 32;
        } else {
            this.maxStreams = maxStreams;
        }

        audioMixer = mixer;
        released = false;
        // The loader is given this object as its DecodeListener, so finished decodes arrive at
        // onDecodeComplete or onDecodeFailed.
        decodeLoader = new AudioDecodeLoader(context, this);
        decodeLoader.start();
    }

    @Override
    public void autoPause() {
        for (Iterator<AudioStream> iterator = activeStreams.iterator(); iterator.hasNext(); ) {
            AudioStream stream = iterator.next();
            // Only streams that report active are paused and recorded, so autoResume leaves alone
            // any stream the caller had paused itself.
            if (stream.isActive()) {
                stream.pause();
                pausedStreams.add(stream);
            }
        }

    }

    @Override
    public void autoResume() {
        for (Iterator<AudioStream> iterator = pausedStreams.iterator(); iterator.hasNext(); ) {
            iterator.next().resume();
        }

        pausedStreams.clear();
    }

    @Override
    public int load(String path) {
        // The id is returned before decoding finishes; until onDecodeComplete stores the sample,
        // play with this id returns 0.
        int sampleId = nextSampleId.incrementAndGet();
        DecodeRequest request = new DecodeRequest(sampleId, path, AudioSystem.isAudio8bitOnly());
        decodeLoader.enqueue(request);
        return sampleId;
    }

    @Override
    public void onDecodeComplete(DecodeRequest request, DecodedSample sample) {
        // Map access is locked here, in play and in unload, because results arrive from the decode
        // loader rather than from the caller.
        synchronized (loadedSamples) {
            loadedSamples.put(request.getSampleId(), sample);
        }
        if (listener != null) {
            // Status 0 reports success; onDecodeFailed passes -1 for the same sample id.
            listener.onLoadComplete(this, request.getSampleId(), 0);
        }

    }

    @Override
    public void onDecodeFailed(DecodeRequest request) {
        if (listener != null) {
            listener.onLoadComplete(this, request.getSampleId(), -1);
        }
    }

    @Override
    public void pause(int streamId) {
        Logger.d(TAG, "pause: streamId=" + streamId);
        AudioStream stream = streamsById.get(streamId);
        if (stream != null) {
            stream.pause();
        }

    }

    @Override
    public int play(int sampleId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        Logger.d(TAG, "play: sampleId=" + sampleId);
        // After release, and for a sample that is unknown or still loading, 0 is returned as the
        // no-stream result.
        if (released) {
            return 0;
        }
        DecodedSample sample;
        synchronized (loadedSamples) {
            sample = loadedSamples.get(sampleId);
        }
        if (sample == null) {
            return 0;
        }
        // Evict the lowest-priority streams until a slot is free, unless the new one ranks lower
        while (activeStreams.size() >= maxStreams) {
            // Example with maxStreams 2 and priorities [1, 4]: a new priority-0 stream is refused
            // at once, while a priority-5 stream evicts the priority-1 stream and then fits.
            AudioStream stream = activeStreams.get(0);
            if (priority < stream.getPriority()) {
                return 0;
            } else {
                stream.release();
                activeStreams.remove(stream);
                streamsById.remove(stream.getStreamId());
            }
        }

        // Keep the active list sorted by ascending priority
        int index = 0;
        // The new stream goes before the first stream with a strictly higher priority, so it lands
        // after any of equal priority: with [1, 3, 3] a new 3 goes to index 3 and a new 2 to index
        // 1. The list changes only just before returning, so the open iterator is never advanced
        // after the add.
        Iterator<AudioStream> iterator = activeStreams.iterator();
        do {
            if (!iterator.hasNext() || priority < iterator.next().getPriority()) {
                AudioStream stream = new AudioStream(audioMixer);

                int streamId = nextStreamId.incrementAndGet();
                activeStreams.add(index, stream);
                streamsById.put(streamId, stream);
                // The rate is clamped to 0.5..2.0, so 3.0 plays at 2.0 and 0.1 at 0.5; setRate
                // applies the same range.
                stream.play(sample, streamId, leftVolume, rightVolume, priority, loop, Math.max(0.5f, Math.min(rate, 2.0f)));
                return streamId;
            }

            index++;
        } while (true);
    }

    @Override
    public void release() {
        // Set first, so play refuses new streams from here on.
        released = true;
        decodeLoader.shutdown();
        for (AudioStream stream : activeStreams) {
            stream.release();
        }

        synchronized (activeStreams) {
            activeStreams.clear();
        }
        synchronized (streamsById) {
            streamsById.clear();
        }
    }

    @Override
    public void resume(int streamId) {
        Logger.d(TAG, "resume: streamId=" + streamId);
        AudioStream stream = streamsById.get(streamId);
        if (stream != null) {
            stream.resume();
        }
    }

    @Override
    public void setLoop(int streamId, int loop) {
        Logger.d(TAG, "setLoop: streamId=" + streamId + " loop=" + loop);
        AudioStream stream = streamsById.get(streamId);
        if (stream != null) {
            stream.setLoop(loop);
        }
    }

    @Override
    public void setOnLoadCompleteListener(OnLoadCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPriority(int streamId, int priority) {
        Logger.d(TAG, "setPriority: streamId=" + streamId + " priority=" + priority);
        AudioStream stream = streamsById.get(streamId);
        if (stream != null) {
            // Re-sorting keeps activeStreams ordered for the eviction and insertion in play; an
            // unchanged priority skips the sort.
            if (priority != stream.getPriority()) {
                stream.setPriority(priority);
                synchronized (activeStreams) {
                    if (activeStreams.size() > 1) {
                        Collections.sort(activeStreams, new PriorityComparator());
                    }
                }

            }
        }
    }

    @Override
    public void setRate(int streamId, float rate) {
        Logger.d(TAG, "setRate: streamId=" + streamId + " rate=" + rate);
        AudioStream stream = streamsById.get(streamId);
        if (stream != null) {
            stream.setRate(Math.max(0.5f, Math.min(rate, 2.0f)));
        }
    }

    @Override
    public void setVolume(int streamId, float leftVolume, float rightVolume) {
        Logger.d(TAG, "setVolume: streamId=" + streamId + " left=" + leftVolume + " right" + rightVolume);
        AudioStream stream = streamsById.get(streamId);
        if (stream != null) {
            stream.setVolume(leftVolume, rightVolume);
        }
    }

    @Override
    public void stop(int streamId) {
        Logger.d(TAG, "stop: streamId=" + streamId);
        AudioStream stream = streamsById.get(streamId);
        if (stream != null) {
            stream.stop();
        }
        // The id is dropped from the lookup even when no stream was found, so later controls with
        // it do nothing.
        streamsById.remove(streamId);
    }

    @Override
    public void unload(int sampleId) {
        // Once the entry is removed, play returns 0 for this id.
        DecodedSample sample = loadedSamples.get(sampleId);
        if (sample != null) {
            synchronized (loadedSamples) {
                loadedSamples.remove(sampleId);
            }
        }

    }
}
