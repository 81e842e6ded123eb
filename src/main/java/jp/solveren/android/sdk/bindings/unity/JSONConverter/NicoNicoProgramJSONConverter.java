/*
 * Encodes a live program as nested JSON. Scalar fields are copied, statistics and the user are
 * built by their own converters, and the community is inlined as a sub-object. Dates become
 * millisecond counts and tags become a JSON array. Any JSONException aborts the whole encoding and
 * gives null.
 */
package jp.solveren.android.sdk.bindings.unity.JSONConverter;

import java.util.List;

import jp.solveren.android.sdk.NicoNicoPublishProgram;
import jp.solveren.android.sdk.infrastructure.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生放送の番組情報をJSONに変換するJSONConverter。
 */
public class NicoNicoProgramJSONConverter implements JSONConverter<NicoNicoPublishProgram> {

    private static final String TAG = NicoNicoProgramJSONConverter.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject encodeObject(NicoNicoPublishProgram object) {
        NicoNicoPublishProgram program = object;
        try {
            final JSONObject jsonProgram = new JSONObject();
            jsonProgram.put("program_id", program.getProgramId());
            jsonProgram.put("title", program.getTitle());
            jsonProgram.put("program_description", program.getProgramDescription());
            jsonProgram.put("thumbnail_url", program.getThumbnailURL());
            // If the statistics converter returns null, org.json's put removes the key instead of
            // storing null, so the statistics entry is then absent.
            jsonProgram
                    .put("statistics",
                            new NicoNicoProgramStatisticsJSONConverter()
                                    .encodeObject(program
                                            .getStatistics()));
            final JSONObject jsonCommmunity = new JSONObject();
            jsonCommmunity.put("community_id", program.getCommunity().getCommunityId());
            jsonCommmunity.put("name", program.getCommunity().getName());
            jsonCommmunity.put("thumbnail_url", program.getCommunity().getThumbnailURL());
            jsonProgram.put("community", jsonCommmunity);

            // Begin and end dates are sent as milliseconds since the epoch, taken from
            // getTimeInMillis.
            jsonProgram.put("begin_date",
                    program.getBeginDate().getTimeInMillis());
            jsonProgram.put("end_date", program.getEndDate()
                    .getTimeInMillis());

            jsonProgram.put("remaining_time",
                    program.getRemainingTime());

            // 公開範囲はどの値でも 0 として送られる
            int permittedAudience;
            switch (program.getPermittedAudience()) {
                default:
                    permittedAudience = 0;
            }
            jsonProgram.put("permitted_audience", permittedAudience);

            jsonProgram.put("is_timeshift_enabled",
                    program.isTimeshiftEnabled());

            final JSONArray jsonTagArray = new JSONArray();
            List<String> tags = program.getTags();
            // A null tag list still produces an empty tags array, so the key is written either
            // way.
            if (tags != null) {
                for (String tag : tags) {
                    jsonTagArray.put(tag);
                }
            }
            jsonProgram.put("tags", jsonTagArray);

            jsonProgram.put("is_kaodashi",
                    program.isKaodashi());
            // The user converter maps a null user to empty strings and false, so this sub-object
            // is filled even when the program has no user.
            jsonProgram.put("user",
                    new NicoNicoUserJSONConverter().encodeObject(program.getUser()));
            return jsonProgram;
        } catch (JSONException exception) {
            Logger.e(TAG, "Faild to serialize program : " + exception.getLocalizedMessage());
            return null;
        }
    }
}
