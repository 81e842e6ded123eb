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

/**
 * Sound pool that gives callers stable sample and stream ids and maps them onto the current inner
 * pool, so the ids stay valid after a one-way switch to the mixer pool.
 */
public class SwitchableNicoSoundPool implements NicoSoundPoolItf, OnewayMixerSwitchable {

    /**
     * Holds the path so the sample can be loaded again into the new pool after a switch.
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
    private final AtomicInteger externalSampleIdCounter = new AtomicInteger(0);
    private final AtomicInteger externalStreamIdCounter = new AtomicInteger(0);
    private final int maxStreams;
    private final Object lock = new Object();
    private OnLoadCompleteListener loadListener;
    private final SparseArray<SampleEntry> samples = new SparseArray<>();
    /**
     * Filled with the new inner sample ids during a switch; the field is not private, so other
     * code in the package can read it.
     */
    final List<Integer> remappedSampleIds = new ArrayList<>();
    private boolean switched;
    private final SparseArray<StreamEntry> streams = new SparseArray<>();

    public SwitchableNicoSoundPool(Context context1, int i) {
        super();
        context = context1;
        maxStreams = i;
        androidSoundPool = new AndroidSoundPool(context, i);
        currentPool = androidSoundPool;
    }

    /**
     * An unknown external id resolves to 0, which the inner pools treat as an invalid sample.
     */
    private int resolveSampleId(int i) {
        if (samples.get(i) != null) {
            Logger.i(TAG, Messages.format("resolving sampleId %d -> internalPoolSampleId %d", new Object[]{
                    Integer.valueOf(i), Integer.valueOf(samples.get(i).internalSampleId)
            }));
            return samples.get(i).internalSampleId;
        } else {
            Logger.w(TAG, Messages.format("resolving sampleId %d -> NOT FOUND", new Object[]{
                    Integer.valueOf(i)
            }));
            return 0;
        }
    }

    /**
     * An unknown stream id resolves to 0, so calls on that stream have no effect.
     */
    private int resolveStreamId(int i) {
        if (streams.get(i) != null) {
            Logger.i(TAG, Messages.format("resolving streamId %d -> internalPoolSampleId %d", new Object[]{
                    Integer.valueOf(i), Integer.valueOf(streams.get(i).internalStreamId)
            }));
            return streams.get(i).internalStreamId;
        } else {
            Logger.w(TAG, Messages.format("resolving streamId %d -> NOT FOUND", new Object[]{
                    Integer.valueOf(i)
            }));
            return 0;
        }
    }

    /**
     * The caller's id of the sample that the current inner pool has under internalSampleId, or 0.
     * It waits for a load or switch in progress, which writes the inner ids.
     */
    int externalSampleId(int internalSampleId) {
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
    public int load(String s) {
        synchronized (lock) {
            int i1 = currentPool.load(s);
            // External ids are made only when the inner pool accepts the load; otherwise its
            // failure value is passed through unchanged.
            if (i1 > 0) {
                int i = externalSampleIdCounter.incrementAndGet();
                SampleEntry sampleentry = new SampleEntry();
                sampleentry.externalSampleId = i;
                sampleentry.internalSampleId = i1;
                sampleentry.path = s;
                samples.put(i, sampleentry);
                Logger.i(TAG, Messages.format("mapped newExternalSampleId:%d -> itn:%d", new Object[]{
                        Integer.valueOf(sampleentry.externalSampleId), Integer.valueOf(sampleentry.internalSampleId)
                }));
                return i;
            } else {
                return i1;
            }
        }
    }

    @Override
    public void pause(int i) {
        synchronized (lock) {
            currentPool.pause(resolveStreamId(i));
        }
    }

    @Override
    public int play(int i, float f, float f1, int j, int k, float f2) {
        synchronized (lock) {
            Logger.i(TAG, (new StringBuilder("play sample #")).append(i).append(" currentPool=").append(currentPool.getClass().getCanonicalName()).toString());
            int l = currentPool.play(resolveSampleId(i), f, f1, j, k, f2);
            // An external stream id is made even when the inner play returned 0, so callers always
            // get a non-zero id and later calls on it go to inner id 0.
            i = externalStreamIdCounter.incrementAndGet();
            StreamEntry streamentry = new StreamEntry();
            streamentry.externalStreamId = i;
            streamentry.internalStreamId = l;
            streams.put(i, streamentry);
            return i;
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
    public void resume(int i) {
        synchronized (lock) {
            currentPool.resume(resolveStreamId(i));
        }
    }

    @Override
    public void setLoop(int i, int j) {
        synchronized (lock) {
            currentPool.setLoop(resolveStreamId(i), j);
        }
    }

    @Override
    public void setOnLoadCompleteListener(OnLoadCompleteListener onloadcompletelistener) {
        synchronized (lock) {
            // The wrapper is kept so the same listener can be attached to the new pool during a
            // switch.
            loadListener = new SampleIdRemappingListener(this, onloadcompletelistener);
            currentPool.setOnLoadCompleteListener(loadListener);
        }
    }

    @Override
    public void setPriority(int i, int j) {
        synchronized (lock) {
            currentPool.setPriority(resolveStreamId(i), j);
        }
    }

    @Override
    public void setRate(int i, float f) {
        synchronized (lock) {
            currentPool.setRate(resolveStreamId(i), f);
        }
    }

    @Override
    public void setVolume(int i, float f, float f1) {
        synchronized (lock) {
            currentPool.setVolume(resolveStreamId(i), f, f1);
        }
    }

    @Override
    public void stop(int i) {
        synchronized (lock) {
            currentPool.stop(resolveStreamId(i));
            // The external id is forgotten, so a later stop or pause with it resolves to 0.
            streams.remove(i);
        }
    }

    @Override
    public boolean switchMixer(MixerController mixercontroller) {
        if (hasSwitched()) {
            return false;
        }
        synchronized (lock) {
            // Streams in the old pool stop when it is released, and old stream ids then point to
            // ids the new pool does not know.
            currentPool.release();
            currentPool = new NicoSoundPool(context, maxStreams, mixercontroller);
            // Attached before reloading so load completions from the new pool reach the listener.
            currentPool.setOnLoadCompleteListener(loadListener);
            remappedSampleIds.clear();
            // Reload every known sample into the new pool and remap its internal id
            for (int i = 0; i < samples.size(); i++) {
                SampleEntry sampleentry = samples.get(samples.keyAt(i));
                // Loads go into a fresh pool, so the new internal ids can differ from the old ones
                // and are written back into each entry.
                int j = currentPool.load(sampleentry.path);
                Logger.i(TAG, Messages.format("remapped %d -> %d", new Object[] {
                        Integer.valueOf(sampleentry.internalSampleId), Integer.valueOf(j)
                }));
                sampleentry.internalSampleId = j;
                remappedSampleIds.add(Integer.valueOf(j));
            }

            switched = true;
            return true;
        }
    }

    @Override
    public void unload(int i) {
        synchronized (lock) {
            // Also locks the map itself, since other code may use it as a lock.
            synchronized (samples) {
                currentPool.unload(resolveSampleId(i));
                samples.remove(i);
            }
        }
    }
}
