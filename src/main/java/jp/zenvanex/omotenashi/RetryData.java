/*
 * One queued request, mirroring the columns of the requests table: the id is the row id, and the
 * other fields are the URL string, the first event date, the encoded body and the attempt count.
 * encodeRequest flattens a request before it is stored, and restoreHttpRequest rebuilds a
 * RetryApiRequest from a stored row.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;

/**
 * リトライキューの 1 行。リクエストの URL、最初のイベント日時、Body とリトライ回数を持つ。
 */
class RetryData {
    private final long mId;
    @NonNull private final String mUrl;
    @NonNull private final String mEventDate;
    @NonNull private final String mBody;
    private final int mCount;

    RetryData(long id, @NonNull String url, @NonNull String eventDate, @NonNull String body, int count) {
        mId = id;
        mUrl = url;
        mEventDate = eventDate;
        mBody = body;
        mCount = count;
    }

    /**
     * キューに積むデータを作る。id はキューが振るので 0、リトライ回数は 1 増やす。
     */
    @NonNull
    static RetryData encodeRequest(@NonNull AbstractApiRequest request) {
        // The stored count is the header's retry count plus one, so a header count of 2 is stored
        // as 3.
        return new RetryData(0,
                request.getUrl().getUri().toString(),
                request.getHeader().getEventDate(),
                request.getBody().getEncodedString(),
                request.getHeader().getRetryCount() + 1);
    }

    /**
     * 保存したデータから送信できるリクエストを作り直す。
     */
    @Nullable
    AbstractApiRequest restoreHttpRequest() {
        return new RetryApiRequest(mUrl, mEventDate, mCount, mBody);
    }

    @NonNull
    String getBody() {
        return mBody;
    }

    int getCount() {
        return mCount;
    }

    @NonNull
    String getEventDate() {
        return mEventDate;
    }

    long getId() {
        return mId;
    }

    @NonNull
    String getUrl() {
        return mUrl;
    }
}
