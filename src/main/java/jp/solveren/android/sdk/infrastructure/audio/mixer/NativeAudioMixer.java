/*
 * Java front end to a native mixer with 32 main and 32 auxiliary track slots. Java keeps each
 * slot's in-use flag and stereo volume while the native side holds the audio; the constructor
 * loads the library and sets the native block size from MixerController.BLOCK_FRAMES. A caller
 * finds a free slot, claims it with initTrack, feeds data through setTrackParameter, which sends
 * the stored volumes along, and drives mixing with process. The native code reports back through
 * onNativeMixed and onNativeMixedWithAux with the mixed buffer and a bitmask of released tracks,
 * both forwarded to the listener.
 */
package jp.solveren.android.sdk.infrastructure.audio.mixer;

import java.nio.ByteBuffer;

import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.NativeUtil;
import jp.solveren.android.sdk.infrastructure.memory.NativeBuffer;

public class NativeAudioMixer {
    private final static String TAG = NativeAudioMixer.class.getSimpleName();

    /**
     * Null until setListener runs; while null, native callbacks are dropped, release notices
     * included.
     */
    private MixerListener listener;

    /**
     * Both arrays have 32 slots, matching the bound checks in getTrack and getAuxTrack and the 32
     * bits scanned in the release masks.
     */
    private Track[] tracks = new Track[32];
    private Track[] auxTracks = new Track[32];

    private final class Track {
        boolean inUse = false;
        float volumeLeft = 1f;
        float volumeRight = 1f;
    }

    public NativeAudioMixer() {
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = new Track();
        }
        for (int i = 0; i < auxTracks.length; i++) {
            auxTracks[i] = new Track();
        }
        // The library must be loaded before native_setup, the first native call on this object.
        NativeUtil.load();
        native_setup(MixerController.BLOCK_FRAMES);
    }

    private static float clampVolume(float value) {
        // Limits to 0..1, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        return Math.max(0f, Math.min(value, 1f));
    }

    private Track getTrack(int trackIndex) {

        // Rejects indices outside 0..31 with IllegalArgumentException before any array access.
        if (trackIndex < 0 || trackIndex >= 32) {
            throw new IllegalArgumentException("track bad index " + trackIndex);
        }
        return tracks[trackIndex];
    }

    private Track getAuxTrack(int trackIndex) {

        if (trackIndex < 0 || trackIndex >= 32) {
            throw new IllegalArgumentException("track bad index " + trackIndex);
        }
        return auxTracks[trackIndex];
    }

    /**
     * Returns the lowest main slot not in use, or -1 when all 32 are taken; it does not claim the
     * slot, so two calls before initTrack return the same index.
     */
    public final int findFreeTrack() {
        for (int i = 0; i < tracks.length; i++) {
            if (!tracks[i].inUse) {
                return i;
            }
        }
        return -1;
    }

    public interface MixerListener {
        void onTrackReleased(int trackNo);

        void onAuxTrackReleased(int trackNo);

        void onMixed(NativeBuffer outputBuffer);

        void onMixedWithAux(NativeBuffer outputBuffer);
    }

    public final void setApplicationVolume(float volume) {
        native_setApplicationVolume(volume);
    }

    public final void releaseTrack(int trackNo) {
        Logger.d(TAG, "releaseTrack: trackNo=" + trackNo);
        // The native release runs first, then the slot is marked free for findFreeTrack.
        native_releaseTrack(trackNo);
        getTrack(trackNo).inUse = false;
    }

    public final void setTrackVolume(int trackNo, float volLeft, float volRight) {
        // Volumes are only stored here; they reach the native side with the next setTrackParameter
        // call.
        Track t = getTrack(trackNo);
        t.volumeLeft = clampVolume(volLeft);
        t.volumeRight = clampVolume(volRight);
    }

    public final void initTrack(int trackNo, int channelCount, int sampleRate, float volLeft, float volRight) {
        Logger.d(TAG, "initTrack: trackNo=" + trackNo);
        // The slot is initialized natively before it is marked in use, then its volumes are stored
        // through the clamping setter.
        native_initTrack(trackNo, channelCount, sampleRate);
        getTrack(trackNo).inUse = true;
        setTrackVolume(trackNo, volLeft, volRight);
    }

    public final void setTrackParameter(int trackNo,
                                  ByteBuffer rawSound,
                                  int sampleCount,
                                  int sampleRate,
                                  boolean consumed) {
        Track t = getTrack(trackNo);
        // The slot's current volumes travel with every data call, so a volume change takes effect
        // on the next block fed.
        native_setParameter(trackNo, rawSound, sampleCount, sampleRate, consumed, t.volumeLeft, t.volumeRight);
    }

    private native void native_initTrack(int trackNo, int channelCount, int sampleRate);

    private native void native_releaseTrack(int trackNo);

    private native void native_setApplicationVolume(float volume);

    private native void native_setParameter(int trackNo, ByteBuffer rawSound, int sampleCount,
                                       int sampleRate, boolean consumed, float volLeft, float volRight);

    public final void setListener(MixerListener listener) {
        this.listener = listener;
    }

    public final void process() {
        native_process();
    }

    public final void releaseAuxTrack(int trackNo) {
        native_releaseAuxTrack(trackNo);
        getAuxTrack(trackNo).inUse = false;
    }

    public final void setAuxTrackVolume(int trackNo, float volLeft, float volRight) {
        // Aux volumes are stored as given, without the 0..1 clamp applied to main tracks.
        getAuxTrack(trackNo).volumeLeft = volLeft;
        getAuxTrack(trackNo).volumeRight = volRight;
    }

    public final void initAuxTrack(int trackNo, int channelCount, int sampleRate, float volLeft, float volRight) {
        native_initAuxTrack(trackNo, channelCount, sampleRate);
        getAuxTrack(trackNo).inUse = true;
        setAuxTrackVolume(trackNo, volLeft, volRight);
    }

    public final void setAuxTrackParameter(int trackNo, ByteBuffer rawSound, int sampleCount, int sampleRate,
                                              boolean consumed) {
        Track t = getAuxTrack(trackNo);
        native_setAuxParameter(trackNo, rawSound, sampleCount, sampleRate, consumed, t.volumeLeft, t.volumeRight);
    }

    private void onNativeMixed(NativeBuffer outputBuffer, long releasedTrackMask) {

        // このメソッドは native 側から呼ばれる。

        if (listener == null) {
            return;
        }

        // ミックスバッファがあればトラックリリースよりも先に処理をする。
        if (outputBuffer != null && outputBuffer.getSize() > 0) {
            listener.onMixed(outputBuffer);
        }

        // Bits are tested from 0 up to 31, so mask 5 (bits 0 and 2) gives onTrackReleased(0) then
        // onTrackReleased(2); the Java in-use flags are not changed here.
        for (int i = 0; i < 32; i++) {
            // releasedTrackMask の所定のフラグが立っている（true）なら i 番のトラックは解放済み。
            if (((1 << i) & releasedTrackMask) != 0) {
                listener.onTrackReleased(i);
            }
        }

    }

    private void onNativeMixedWithAux(NativeBuffer outputBuffer, long releasedTrackMask) {

        // このメソッドは native 側から呼ばれる。

        if (listener == null) {
            return;
        }

        // Same contract as onNativeMixed, but for aux output and aux slot releases; a null or
        // empty buffer is skipped while releases are still reported.
        if (outputBuffer != null && outputBuffer.getSize() > 0) {
            listener.onMixedWithAux(outputBuffer);
        }
        for (int i = 0; i < 32; i++) {
            // releasedTrackMask の所定のフラグが立っている（true）なら i 番のトラックは解放済み。
            if (((1 << i) & releasedTrackMask) != 0) {
                listener.onAuxTrackReleased(i);
            }
        }

    }

    /**
     * Called once from the constructor with MixerController.BLOCK_FRAMES as maxSamples.
     */
    private native void native_setup(int maxSamples);

    private native void native_process();

    private native void native_releaseAuxTrack(int trackNo);

    private native void native_initAuxTrack(int trackNo, int channelCount, int sampleRate);

    private native void native_setAuxParameter(int trackNo, ByteBuffer rawSound, int sampleCount,
                                                     int sampleRate, boolean consumed, float volumeLeft, float volumeRight);
}
