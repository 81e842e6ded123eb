package jp.solveren.android.sdk.bindings.android;

/**
 * The media player that AudioSystem hands out, with the calls of Android's MediaPlayer; times are
 * in milliseconds.
 */
public interface NicoMediaPlayerItf {
    boolean isLooping();

    boolean isPlaying();

    void pause();

    /**
     * Must come before start. Both players here only log a failure.
     */
    void prepare();

    void release();

    /**
     * Milliseconds. NicoMediaPlayer clamps the time to the clip's length.
     */
    void seekTo(int msec);

    void setDataSource(String path);

    void setLooping(boolean looping);

    void setVolume(float leftVolume, float rightVolume);

    void start();

    void stop();
}
