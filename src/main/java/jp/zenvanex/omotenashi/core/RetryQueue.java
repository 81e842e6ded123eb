/*
 * Stores retry requests as rows of the SQLite table "requests", opened through
 * RetryQueueOpenHelper, and uses it as a FIFO ordered by ascending id. enqueue inserts a row;
 * dequeue reads the row with the lowest id and deletes it. One instance is shared through a lazily
 * loaded holder class. enqueue and dequeue are synchronized on that instance, so a fetch and its
 * delete are never interleaved with another enqueue or dequeue. count and toString are not
 * synchronized.
 */
package jp.zenvanex.omotenashi.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リクエストの失敗時に使用するキューです。
 */
class RetryQueue {
    // リトライの上限回数です。
    public static final int MAX_RETRY_COUNT = 5;

    /**
     * Column names below must match the table that RetryQueueOpenHelper creates.
     */
    private static final String TABLE_NAME = "requests";
    private static final String COLUMN_NAME_ID = "id";
    private static final String COLUMN_NAME_URL = "url";
    private static final String COLUMN_NAME_EVENT_DATE = "event_date";
    private static final String COLUMN_NAME_BODY = "body";
    private static final String COLUMN_NAME_COUNT = "count";
    private final RetryQueueOpenHelper mHelper;

    private RetryQueue() {
        mHelper = new RetryQueueOpenHelper();
    }

    /**
     * このクラスのシングルトンインスタンスを取得します。
     *
     * @return シングルトンインスタンス
     */
    public static RetryQueue getInstance() {
        return Holder.sInstance;
    }

    /**
     * キューに溜まった要素数を返します。
     *
     * @return 要素数
     */
    public long count() {
        long count = 0;
        Cursor cursor = null;

        try {
            String sql = String.format("select count(*) from %s", TABLE_NAME);
            SQLiteDatabase db = mHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            // count(*) always returns exactly one row, so moving to the last row lands on that
            // row.
            cursor.moveToLast();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * キューから、最古のアイテムを1つ取り出します。
     *
     * @return 最古のアイテム。キューが空の場合はnull
     */
    public synchronized RetryData dequeue() {
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // An empty queue returns null before any query is made on the writable handle.
        if (count() <= 0) {
            return null;
        }

        RetryData data = fetchOldest(db);

        if (data != null) {
            // The row is deleted only after it has been read, so the same entry is never returned
            // twice.
            delete(db, data.getId());
        }

        return data;
    }

    /**
     * キューに要素を一つ追加します。
     *
     * @param data 追加するデータ
     */
    public synchronized void enqueue(RetryData data) {
        ContentValues values = new ContentValues();
        // No id is set here; the database assigns it on insert.
        values.put(COLUMN_NAME_URL, data.getUrl());
        values.put(COLUMN_NAME_EVENT_DATE, data.getEventDate());
        values.put(COLUMN_NAME_BODY, data.getBody());
        values.put(COLUMN_NAME_COUNT, data.getCount());
        mHelper.getWritableDatabase().insert(TABLE_NAME, null, values);

        // Builds the whole table into JSON on every enqueue, so the cost of logging grows with the
        // queue size.
        OmoteLog.d("Retry Queue enqueued. %s", toString());
    }

    @Override
    public String toString() {
        JSONArray array = new JSONArray();
        Cursor cursor = null;

        try {
            cursor = mHelper.getReadableDatabase().query(
                    TABLE_NAME, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                JSONObject json = new JSONObject();

                json.put("id", cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_ID)));
                json.put(COLUMN_NAME_URL, cursor.getString(cursor.getColumnIndex(COLUMN_NAME_URL)));
                json.put(COLUMN_NAME_EVENT_DATE, cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_EVENT_DATE)));
                json.put(COLUMN_NAME_BODY, cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BODY)));
                json.put(COLUMN_NAME_COUNT, cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COUNT)));

                array.put(json);
            }

            // The text is indented by four spaces per level. A JSONException returns "Invalid
            // Value" instead.
            return array.toString(4);
        } catch (JSONException e) {
            return "Invalid Value";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void delete(SQLiteDatabase db, long id) {
        String whereClause = "id = ?";
        String[] whereArgs = { String.valueOf(id) };
        db.delete(TABLE_NAME, whereClause, whereArgs);
    }

    private RetryData fetchOldest(SQLiteDatabase db) {
        RetryData data = null;
        Cursor cursor = null;

        try {
            String[] columns = null;
            String selection = null;
            String[] whereArgs = null;
            String groupBy = null;
            String having = null;
            // Ascending id with a limit of 1 selects the lowest id, which this class treats as the
            // oldest entry.
            String orderBy = COLUMN_NAME_ID + " asc";
            String limit = "1";
            cursor = db.query(
                    TABLE_NAME, columns, selection, whereArgs, groupBy, having, orderBy, limit);

            // Returns null for an empty table; the finally block still closes the cursor.
            if (!cursor.moveToFirst()) {
                return null;
            }

            long id = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_ID));
            // The url column is read into eventAt and passed as the second RetryData argument.
            String eventAt = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_URL));
            String eventDate = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EVENT_DATE));
            String body = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BODY));
            int count = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COUNT));
            data = new RetryData(id, eventAt, eventDate, body, count);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    // シングルトンホルダー
    private static class Holder {
        /**
         * The JVM initializes this field when Holder is first loaded, on the first getInstance
         * call, and class initialization is thread-safe.
         */
        private static final RetryQueue sInstance = new RetryQueue();
    }
}
