/*
 * Encodes a program's statistics as a JSONObject with watch, comment and timeshift reservation
 * counts; the program converter embeds this result under its statistics key.
 */
package jp.solveren.android.sdk.bindings.unity.JSONConverter;

import jp.solveren.android.sdk.NicoNicoProgramStatistics;
import jp.solveren.android.sdk.infrastructure.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生放送の統計情報をJSONに変換するJSONConverter。
 */
public class NicoNicoProgramStatisticsJSONConverter implements
        JSONConverter<NicoNicoProgramStatistics> {

    private static final String TAG = NicoNicoProgramStatisticsJSONConverter.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject encodeObject(NicoNicoProgramStatistics object) {
        final NicoNicoProgramStatistics stats = (NicoNicoProgramStatistics) object;
        try {
            final JSONObject jsonStats = new JSONObject();
            jsonStats.put("watch_count", stats.getWatchCount());
            jsonStats.put("comment_count", stats.getCommentCount());
            jsonStats.put("timeshift_reservation_count", stats.getTimeshiftReservationCount());
            return jsonStats;
        } catch (JSONException exception) {
            Logger.e(TAG,
                    "Faild to serialize program statistics : " + exception.getLocalizedMessage());
            // On a JSONException the error is logged and null is returned, which leaves the
            // enclosing program JSON without a statistics entry.
            return null;
        }
    }
}
