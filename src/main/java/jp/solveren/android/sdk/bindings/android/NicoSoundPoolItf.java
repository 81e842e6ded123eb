package jp.solveren.android.sdk.bindings.android;

/**
 * The sound pool that AudioSystem hands out, with the calls of Android's SoundPool.
 */
public interface NicoSoundPoolItf {

    interface OnLoadCompleteListener {
        /** status is 0 when the sample loaded. */
        void onLoadComplete(NicoSoundPoolItf soundPool, int sampleId, int status);
    }

    void autoPause();

    void autoResume();

    /**
     * Returns a sample id for play and unload. Loading may finish later, as the listener reports.
     */
    int load(String path);

    void pause(int streamId);

    /**
     * Returns a stream id, which the per-stream calls take. loop -1 repeats forever.
     */
    int play(int sampleId, float leftVolume, float rightVolume, int priority, int loop, float rate);

    void release();

    void resume(int streamId);

    void setLoop(int streamId, int loop);

    void setOnLoadCompleteListener(OnLoadCompleteListener listener);

    void setPriority(int streamId, int priority);

    void setRate(int streamId, float rate);

    void setVolume(int streamId, float leftVolume, float rightVolume);

    void stop(int streamId);

    void unload(int sampleId);
}
