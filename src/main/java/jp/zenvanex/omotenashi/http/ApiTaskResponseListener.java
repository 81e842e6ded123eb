package jp.zenvanex.omotenashi.http;

import android.support.annotation.NonNull;

/**
 * Receives the outcome of an ApiTask on the main thread.
 */
public interface ApiTaskResponseListener
{
    public void onRequestError(@NonNull String error);

    public void onRequestFatal(@NonNull Exception exception);

    public void onRequestSuccess(@NonNull String body);
}
