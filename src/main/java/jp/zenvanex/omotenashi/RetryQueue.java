/*
 * Stores failed API requests in a SQLite table as a first-in, first-out queue, so they remain
 * until they can be resent. A single shared instance, created lazily through a holder class, wraps
 * the open helper. enqueue and dequeue are synchronized on it, so a row is fetched and deleted as
 * one step. Callers push RetryData rows in with enqueue and take the lowest-id row out with
 * dequeue, which removes it at once; count and toString only read.
 */
package jp.zenvanex.omotenashi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DBを使用したキュー処理
 */

class RetryQueue {

    private static final String TABLE_NAME = "requests";
    private static final String COLUMN_NAME_ID = "id";
    private static final String COLUMN_NAME_URL = "url";
    private static final String COLUMN_NAME_EVENT_DATE = "event_date";
    private static final String COLUMN_NAME_BODY = "body";
    private static final String COLUMN_NAME_COUNT = "count";

    /**
     * Serves both as the ceiling on a request's recorded retry count and as the most rows one
     * retry drain will take.
     */
    public static final int MAX_RETRY_COUNT = 5;

    @NonNull
    private final RetryQueueOpenHelper mHelper;

    private RetryQueue() {
        mHelper = new RetryQueueOpenHelper();
    }

    /**
     * Singleton のインスタンスを返す。
     * 
     * @return RetryQueue
     */
    @NonNull
    public static RetryQueue getInstance() {
        // Holder is loaded only on first use, and class initialization makes the single
        // construction thread-safe.
        return Holder.sInstance;
    }

    /**
     * リトライキューの要素数を取得する
     * 
     * @return long
     */
    public long count() {
        // count(*) always returns exactly one row, so moving to the last row reads that count. An
        // empty table gives 0.
        final String sql = String.format("select count(*) from %s", TABLE_NAME);

        Cursor cursor = null;
        try {
            cursor = mHelper.getReadableDatabase().rawQuery(sql, null);
            cursor.moveToLast();
            return cursor.getLong(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    @Nullable
    public synchronized RetryData dequeue() {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        // Checks for an empty table before querying. fetchOldest also returns null when its query
        // finds no row.
        if (count() <= 0) {
            return null;
        }

        final RetryData retryData = fetchOldest(db);
        if (retryData != null) {
            // The row is deleted before the caller tries to send it. If the restore or send fails
            // after this point, the request is gone unless the caller enqueues it again.
            delete(db, retryData.getId());
        }
        return retryData;
    }

    public synchronized void enqueue(@NonNull RetryData retryData) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_URL, retryData.getUrl());
        values.put(COLUMN_NAME_EVENT_DATE, retryData.getEventDate());
        values.put(COLUMN_NAME_BODY, retryData.getBody());
        values.put(COLUMN_NAME_COUNT, retryData.getCount());

        // The id column is not set here, so it is left for the table to assign.
        mHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
        // This debug log calls toString, which reads and formats every row in the table on each
        // enqueue.
        OmoteLog.d("Retry Queue enqueued. %s", toString());
    }


    @Override
    public String toString() {
        JSONArray jsonRoot = new JSONArray();

        Cursor cursor = null;
        try {
            cursor = mHelper.getReadableDatabase()
                    .query(TABLE_NAME, null, null, null, null, null, null);

            while(cursor.moveToNext()) {
                JSONObject jsonRow = new JSONObject();
                jsonRow.put(COLUMN_NAME_ID, cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_ID)));
                jsonRow.put(COLUMN_NAME_URL, cursor.getString(cursor.getColumnIndex(COLUMN_NAME_URL)));
                jsonRow.put(COLUMN_NAME_EVENT_DATE, cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_EVENT_DATE)));
                jsonRow.put(COLUMN_NAME_BODY, cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BODY)));
                jsonRow.put(COLUMN_NAME_COUNT, cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COUNT)));

                jsonRoot.put(jsonRow);
            }
            // Rows are printed as a JSON array indented by four spaces. A JSON error returns the
            // text "Invalid Value" instead.
            return jsonRoot.toString(4);

        }catch (JSONException e) {
            return "Invalid Value";
        }finally {
            if (cursor != null) cursor.close();
        }
    }

    private void delete(@NonNull SQLiteDatabase db, long id) {
        db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?", new String[] {String.valueOf(id)});
    }

    @Nullable
    private RetryData fetchOldest(@NonNull SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // Orders by id ascending with a limit of "1", so only the lowest-id row is read.
            // moveToFirst returns false when the table is empty.
            cursor = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_NAME_ID + " asc", "1");
            if (!cursor.moveToFirst()) {
                return null;
            }
            long id = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_ID));
            String url = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_URL));
            String eventDate = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EVENT_DATE));
            String body = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BODY));
            int count = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COUNT));

            return new RetryData(id, url, eventDate, body, count);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private static class Holder {
        private static final RetryQueue sInstance = new RetryQueue();
    }
}
