package jp.zenvanex.omotenashi.http;

import android.support.annotation.NonNull;

import java.util.Map;

/**
 * Header of a request; the event date and retry count are kept so a queued request can be rebuilt.
 */
public interface ApiRequestHeader
{
    @NonNull
    public String getEventDate();

    @NonNull
    public Map<String, String> getParams();

    /**
     * This is 0 on a first attempt; RetryData stores this value plus 1.
     */
    public int getRetryCount();
}
