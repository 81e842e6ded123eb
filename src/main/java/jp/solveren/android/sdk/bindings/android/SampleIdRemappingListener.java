package jp.solveren.android.sdk.bindings.android;

/**
 * Passes the inner pool's load results on to the caller's listener under the caller's own pool and
 * sample ids.
 */
class SampleIdRemappingListener implements NicoSoundPoolItf.OnLoadCompleteListener {
    private final SwitchableNicoSoundPool pool;
    private final NicoSoundPoolItf.OnLoadCompleteListener listener;

    SampleIdRemappingListener(SwitchableNicoSoundPool pool, NicoSoundPoolItf.OnLoadCompleteListener listener) {
        this.pool = pool;
        this.listener = listener;
    }

    @Override
    public void onLoadComplete(NicoSoundPoolItf innerPool, int sampleId, int status) {
        if (listener != null) {
            // The inner pool is ignored. The caller sees the outer pool and its own sample id, and
            // a null listener drops the result.
            listener.onLoadComplete(pool, pool.externalSampleId(sampleId), status);
        }
    }
}
