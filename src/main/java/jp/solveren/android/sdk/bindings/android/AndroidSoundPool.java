/*
 * Wraps one Android SoundPool and forwards each call to it, so sample and stream ids are
 * SoundPool's own. load tells a file path from an asset by a leading "/" and loads with priority
 * 1. Loading runs in the background: load returns an id at once, and completion arrives through
 * the listener. The listener adapter reports this wrapper, not the inner SoundPool, so callers see
 * the pool they registered on.
 */
package jp.solveren.android.sdk.bindings.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

import jp.solveren.android.sdk.infrastructure.Logger;

/**
 * Android's own SoundPool behind NicoSoundPoolItf. A path that does not start with "/" names an
 * asset.
 */
public class AndroidSoundPool implements NicoSoundPoolItf {
    private static final String TAG = AndroidSoundPool.class.getSimpleName();

    private final Context context;
    private final SoundPool pool;

    public AndroidSoundPool(Context context, int maxStreams) {
        this.context = context;
        // maxStreams caps how many streams play at once; sounds go to the music stream.
        pool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
    }

    @Override
    public void autoPause() {
        pool.autoPause();
    }

    @Override
    public void autoResume() {
        pool.autoResume();
    }

    /** Returns 0 when the file can't be opened. */
    @Override
    public int load(String path) {
        // Priority 1 is passed for every load.
        if (path.startsWith("/")) {
            return pool.load(path, 1);
        }
        try {
            // The asset is loaded through its descriptor, since it has no path of its own on disk.
            return pool.load(context.getAssets().openFd(path), 1);
        } catch (IOException e) {
            Logger.e(TAG, "can't open " + path, e);
            // No load is started, so no load-complete callback will follow for this path.
            return 0;
        }
    }

    @Override
    public void pause(int streamId) {
        pool.pause(streamId);
    }

    @Override
    public int play(int sampleId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        // Returns a stream id; in SoundPool, loop 0 plays once and -1 repeats until stopped.
        return pool.play(sampleId, leftVolume, rightVolume, priority, loop, rate);
    }

    @Override
    public void release() {
        pool.release();
    }

    @Override
    public void resume(int streamId) {
        pool.resume(streamId);
    }

    @Override
    public void setLoop(int streamId, int loop) {
        pool.setLoop(streamId, loop);
    }

    @Override
    public void setOnLoadCompleteListener(final OnLoadCompleteListener listener) {
        // Passing null clears the listener; otherwise each callback is rewrapped to name this
        // pool.
        pool.setOnLoadCompleteListener(listener == null ? null : new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                listener.onLoadComplete(AndroidSoundPool.this, sampleId, status);
            }
        });
    }

    @Override
    public void setPriority(int streamId, int priority) {
        pool.setPriority(streamId, priority);
    }

    @Override
    public void setRate(int streamId, float rate) {
        pool.setRate(streamId, rate);
    }

    @Override
    public void setVolume(int streamId, float leftVolume, float rightVolume) {
        pool.setVolume(streamId, leftVolume, rightVolume);
    }

    @Override
    public void stop(int streamId) {
        pool.stop(streamId);
    }

    @Override
    public void unload(int sampleId) {
        pool.unload(sampleId);
    }
}
