/*
 * Opens a SQLite file through the application context from Component and creates the single
 * requests table the first time it is opened. Its columns match the fields of RetryData.
 */
package jp.zenvanex.omotenashi;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * リトライキュー (requests テーブル) の DB。
 */
class RetryQueueOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "omotenashi_retry_queue.db";
    private static final int DATABASE_VERSION = 1;

    RetryQueueOpenHelper() {
        super(Component.getInstance().getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT stops row ids from being reused after deletes, so the id of a removed
        // entry never comes back.
        db.execSQL("create table requests (id integer primary key autoincrement,"
                + " url text not null, event_date text not null, body text not null, count integer not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
