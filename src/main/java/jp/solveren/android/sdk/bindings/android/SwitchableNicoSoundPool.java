/*
 * Gives callers stable sample and stream ids across a one-time move from an AndroidSoundPool to a
 * mixer-backed NicoSoundPool. Each load and play is forwarded to currentPool, and the id it
 * returns is stored behind a new external id from this class's own counters. Every other call
 * first resolves the caller's id to the inner one, all under one lock. switchMixer releases the
 * old pool and creates the new one with the same stream limit and load listener. It then reloads
 * every known sample path and rewrites each entry's inner id, so the callers' ids still work.
 */
package jp.solveren.android.sdk.bindings.android;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.solveren.android.sdk.common.util.text.Messages;
import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.audio.AudioSystem;
import jp.solveren.android.sdk.infrastructure.audio.mixer.MixerController;

public class SwitchableNicoSoundPool implements NicoSoundPoolItf, OnewayMixerSwitchable {

    /**
     * Links a caller's sample id to the current inner pool's id; the path lets switchMixer reload
     * the sample.
     */
    private final class SampleEntry {
        public int externalSampleId;
        public int internalSampleId;
        public String path;

        private SampleEntry() {
            externalSampleId = -1;
            internalSampleId = -1;
            path = null;
        }
    }

    /**
     * Links a caller's stream id to the inner pool's stream id.
     */
    private final class StreamEntry {
        public int externalStreamId;
        public int internalStreamId;

        private StreamEntry() {
            externalStreamId = -1;
            internalStreamId = -1;
        }
    }

    private static final String TAG = "SwitchableNicoSoundPool";
    private final AndroidSoundPool androidSoundPool;
    private final Context context;
    private NicoSoundPoolItf currentPool;
    /**
     * External ids come from these counters and start at 1, so 0 stays free as the not-found
     * result.
     */
    private final AtomicInteger externalSampleIdCounter = new AtomicInteger(0);
    private final AtomicInteger externalStreamIdCounter = new AtomicInteger(0);
    private final int maxStreams;
    private final Object lock = new Object();
    private OnLoadCompleteListener loadListener;
    private final SparseArray<SampleEntry> samples = new SparseArray<>();
    /**
     * Inner sample ids issued by the last switchMixer reload, in the order the samples were
     * iterated; visible within the package.
     */
    final List<Integer> remappedSampleIds = new ArrayList<>();
    private boolean switched;
    private final SparseArray<StreamEntry> streams = new SparseArray<>();

    public SwitchableNicoSoundPool(Context context, int maxStreams) {
        this.context = context;
        this.maxStreams = maxStreams;
        androidSoundPool = new AndroidSoundPool(context, maxStreams);
        currentPool = androidSoundPool;
    }

    /**
     * Unknown ids map to 0, which NicoSoundPool never issues as a sample id, so its play returns 0
     * for them.
     */
    private int resolveSampleId(int sampleId) {
        if (samples.get(sampleId) != null) {
            Logger.i(TAG, Messages.format("resolving sampleId %d -> internalPoolSampleId %d",
                    sampleId, samples.get(sampleId).internalSampleId));
            return samples.get(sampleId).internalSampleId;
        } else {
            Logger.w(TAG, Messages.format("resolving sampleId %d -> NOT FOUND", sampleId));
            return 0;
        }
    }

    /**
     * The same lookup for streams: an unknown id is passed on as 0.
     */
    private int resolveStreamId(int streamId) {
        if (streams.get(streamId) != null) {
            Logger.i(TAG, Messages.format("resolving streamId %d -> internalPoolSampleId %d",
                    streamId, streams.get(streamId).internalStreamId));
            return streams.get(streamId).internalStreamId;
        } else {
            Logger.w(TAG, Messages.format("resolving streamId %d -> NOT FOUND", streamId));
            return 0;
        }
    }

    /**
     * The caller's id of the sample that the current inner pool has under internalSampleId, or 0.
     * It waits for a load or switch in progress, which writes the inner ids.
     */
    int externalSampleId(int internalSampleId) {
        // A linear scan over all entries, so its cost grows with the number of loaded samples.
        synchronized (lock) {
            for (int i = 0; i < samples.size(); i++) {
                if (samples.valueAt(i).internalSampleId == internalSampleId) {
                    return samples.keyAt(i);
                }
            }
            return 0;
        }
    }

    @Override
    public void autoPause() {
        synchronized (lock) {
            currentPool.autoPause();
        }
    }

    @Override
    public void autoResume() {
        synchronized (lock) {
            currentPool.autoResume();
        }
    }

    @Override
    public boolean hasSwitched() {
        return switched;
    }

    @Override
    public int load(String path) {
        synchronized (lock) {
            int internalSampleId = currentPool.load(path);
            // Only a positive inner id gets an external id; 0 or a negative result is passed back
            // unchanged.
            if (internalSampleId > 0) {
                int externalSampleId = externalSampleIdCounter.incrementAndGet();
                SampleEntry entry = new SampleEntry();
                entry.externalSampleId = externalSampleId;
                entry.internalSampleId = internalSampleId;
                entry.path = path;
                samples.put(externalSampleId, entry);
                Logger.i(TAG, Messages.format("mapped newExternalSampleId:%d -> itn:%d",
                        entry.externalSampleId, entry.internalSampleId));
                return externalSampleId;
            } else {
                return internalSampleId;
            }
        }
    }

    @Override
    public void pause(int streamId) {
        synchronized (lock) {
            currentPool.pause(resolveStreamId(streamId));
        }
    }

    @Override
    public int play(int sampleId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        synchronized (lock) {
            Logger.i(TAG, "play sample #" + sampleId + " currentPool=" + currentPool.getClass().getCanonicalName());
            // For a sample still loading or unknown, NicoSoundPool's play returns 0. The stream
            // entry is created either way, so the caller always gets a new positive id.
            int internalStreamId = currentPool.play(resolveSampleId(sampleId), leftVolume, rightVolume, priority, loop, rate);
            int externalStreamId = externalStreamIdCounter.incrementAndGet();
            StreamEntry entry = new StreamEntry();
            entry.externalStreamId = externalStreamId;
            entry.internalStreamId = internalStreamId;
            streams.put(externalStreamId, entry);
            return externalStreamId;
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            currentPool.release();
            AudioSystem.release(this);
        }
    }

    @Override
    public void resume(int streamId) {
        synchronized (lock) {
            currentPool.resume(resolveStreamId(streamId));
        }
    }

    @Override
    public void setLoop(int streamId, int loop) {
        synchronized (lock) {
            currentPool.setLoop(resolveStreamId(streamId), loop);
        }
    }

    @Override
    public void setOnLoadCompleteListener(OnLoadCompleteListener listener) {
        synchronized (lock) {
            // The wrapper is stored so switchMixer can hand the same one to the replacement pool;
            // it is built with this object.
            loadListener = new SampleIdRemappingListener(this, listener);
            currentPool.setOnLoadCompleteListener(loadListener);
        }
    }

    @Override
    public void setPriority(int streamId, int priority) {
        synchronized (lock) {
            currentPool.setPriority(resolveStreamId(streamId), priority);
        }
    }

    @Override
    public void setRate(int streamId, float rate) {
        synchronized (lock) {
            currentPool.setRate(resolveStreamId(streamId), rate);
        }
    }

    @Override
    public void setVolume(int streamId, float leftVolume, float rightVolume) {
        synchronized (lock) {
            currentPool.setVolume(resolveStreamId(streamId), leftVolume, rightVolume);
        }
    }

    @Override
    public void stop(int streamId) {
        synchronized (lock) {
            currentPool.stop(resolveStreamId(streamId));
            // The mapping is dropped after stopping, so later calls with this id resolve to 0.
            streams.remove(streamId);
        }
    }

    @Override
    public boolean switchMixer(MixerController mixer) {
        // Checked outside the lock, so a repeated call returns false without touching the pool.
        if (hasSwitched()) {
            return false;
        }
        synchronized (lock) {
            currentPool.release();
            // NicoSoundPool clamps the limit to 1..32, so a maxStreams of 40 becomes 32 in the new
            // pool.
            currentPool = new NicoSoundPool(context, maxStreams, mixer);
            // Attached before the reloads below, so their completions are reported through it; if
            // no listener was ever set, this is null and NicoSoundPool skips the callbacks.
            currentPool.setOnLoadCompleteListener(loadListener);
            remappedSampleIds.clear();
            // Reload every known sample into the new pool and remap its internal id
            for (int i = 0; i < samples.size(); i++) {
                // Each reload gets a fresh inner id from the new pool, starting at 1, while the
                // entry's key, the caller's id, stays the same.
                SampleEntry entry = samples.get(samples.keyAt(i));
                int internalSampleId = currentPool.load(entry.path);
                Logger.i(TAG, Messages.format("remapped %d -> %d", entry.internalSampleId, internalSampleId));
                entry.internalSampleId = internalSampleId;
                remappedSampleIds.add(internalSampleId);
            }

            switched = true;
            return true;
        }
    }

    @Override
    public void unload(int sampleId) {
        synchronized (lock) {
            synchronized (samples) {
                // An unknown id is passed on as 0. Removing the mapping afterwards makes later
                // plays with this id resolve to 0.
                currentPool.unload(resolveSampleId(sampleId));
                samples.remove(sampleId);
            }
        }
    }
}
