/*
 * Holds three counts for a program, read once from the service's JSON; the publisher builds one
 * from each statistics answer.
 */
package jp.solveren.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * このクラスは、番組の来場者数などの統計を表します。
 */
public class NicoNicoProgramStatistics {

    private final int watchCount;
    private final int commentCount;
    private final int timeshiftReservationCount;

    /**
     * Throws JSONException when any of the three keys is missing or not an integer, so a partial
     * answer yields no object.
     */
    NicoNicoProgramStatistics(JSONObject json) throws JSONException {
        watchCount = json.getInt("watch_count");
        commentCount = json.getInt("comment_count");
        timeshiftReservationCount = json.getInt("timeshift_reservation_count");
    }

    public int getWatchCount() {
        return watchCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getTimeshiftReservationCount() {
        return timeshiftReservationCount;
    }
}
