/*
 * Wraps one Android MediaPlayer, created with the object, and forwards each call to it unchanged.
 * setDataSource decides between a file path and an app asset by a leading "/". IOExceptions from
 * setDataSource and prepare are logged and swallowed, so a caller gets no signal that the player
 * did not load. Calls must follow MediaPlayer's own order: setDataSource, prepare, start.
 */
package jp.solveren.android.sdk.bindings.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

import jp.solveren.android.sdk.infrastructure.Logger;

/**
 * Android's own MediaPlayer behind NicoMediaPlayerItf. A path that does not start with "/" names
 * an asset.
 */
public class AndroidMediaPlayer implements NicoMediaPlayerItf {
    private static final String TAG = AndroidMediaPlayer.class.getSimpleName();

    private final Context context;
    /**
     * One player per wrapper for its whole life; after release it must not be used.
     */
    private final MediaPlayer player = new MediaPlayer();

    public AndroidMediaPlayer(Context context) {
        this.context = context;
    }

    /** Milliseconds played: SwitchableNicoMediaPlayer seeks the mixer's player to it. */
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public boolean isLooping() {
        return player.isLooping();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void prepare() {
        try {
            // On failure the player stays unprepared and the caller is not told.
            player.prepare();
        } catch (IOException e) {
            Logger.e(TAG, "can't prepare", e);
        }
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    @Override
    public void setDataSource(String path) {
        try {
            // For example "/sdcard/a.mp3" is opened as a file, while "sounds/a.mp3" is looked up
            // among the app's assets.
            if (path.startsWith("/")) {
                player.setDataSource(path);
            } else {
                AssetFileDescriptor fd = context.getAssets().openFd(path);
                // Offset and length are needed because an asset is a slice of a larger file, not a
                // file of its own.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
        } catch (IOException e) {
            // The player is left without a data source.
            Logger.e(TAG, "can't open " + path, e);
        }
    }

    @Override
    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void stop() {
        player.stop();
    }
}
