package jp.solveren.android.sdk;

/**
 * このインターフェースは、番組の来場者数などの統計を表します。
 */
public interface NicoNicoProgramStatistics {

    int getWatchCount();

    int getCommentCount();

    int getTimeshiftReservationCount();
}
