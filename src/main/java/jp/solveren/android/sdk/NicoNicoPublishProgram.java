/*
 * Parses the service's program answer into read-only fields, plus the RTMP URL and ticket, which
 * the publisher reads directly within the package. The remaining time is measured on the device's
 * monotonic clock from the moment of parsing, so changes to the wall clock do not move it.
 * Statistics are the one field replaced later, through updateStatistics; the field is volatile so
 * getters on other threads see the newest object.
 */
package jp.solveren.android.sdk;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * このクラスは、配信する番組を表します。The live-streaming service makes it when the publishing
 * screen asks for a program, with the RTMP URL and the ticket to stream with.
 */
public class NicoNicoPublishProgram {

    /**
     * このenumは、番組を視聴できる人を列挙します。
     */
    public enum PermittedAudience {
        Everyone
    }

    private final String programId;
    private final String title;
    private final String programDescription;
    /**
     * A mutable list, filled once in the constructor and handed out as is by getTags.
     */
    private final List<String> tags = new ArrayList<String>();
    private final String thumbnailURL;
    private final Calendar beginDate = Calendar.getInstance();
    private final Calendar endDate = Calendar.getInstance();
    private final PermittedAudience permittedAudience;
    private final boolean kaodashi;
    private final boolean timeshiftEnabled;
    private final NicoNicoCommunity community;
    private volatile NicoNicoProgramStatistics statistics;
    final String rtmpUrl;
    final String ticket;
    // the device's monotonic clock when the service's answer came, the program's begin date
    private final long beginClock = SystemClock.elapsedRealtime();

    NicoNicoPublishProgram(JSONObject json) throws JSONException {
        programId = json.getString("program_id");
        title = json.getString("title");
        programDescription = json.getString("program_description");
        final JSONArray tagArray = json.getJSONArray("tags");
        for (int i = 0; i < tagArray.length(); i++) {
            tags.add(tagArray.getString(i));
        }
        thumbnailURL = json.getString("thumbnail_url");
        // begin_date and end_date are read as epoch milliseconds into calendars in the device's
        // default time zone.
        beginDate.setTimeInMillis(json.getLong("begin_date"));
        endDate.setTimeInMillis(json.getLong("end_date"));
        // Maps the service's integer by ordinal: 0 is Everyone, and an integer outside the enum's
        // range throws ArrayIndexOutOfBoundsException rather than JSONException.
        permittedAudience = PermittedAudience.values()[json.getInt("permitted_audience")];
        kaodashi = json.getBoolean("is_kaodashi");
        timeshiftEnabled = json.getBoolean("is_timeshift_enabled");
        community = new NicoNicoCommunity(json.getJSONObject("community"));
        statistics = new NicoNicoProgramStatistics(json.getJSONObject("statistics"));
        rtmpUrl = json.getString("rtmp_url");
        ticket = json.getString("ticket");
    }

    public String getProgramId() {
        return programId;
    }

    public String getTitle() {
        return title;
    }

    public String getProgramDescription() {
        return programDescription;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public Calendar getBeginDate() {
        return beginDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    /**
     * Milliseconds until the end date, counted on the device's monotonic clock from the begin date;
     * 0 once the program is over.
     */
    public long getRemainingTime() {
        final long elapsed = SystemClock.elapsedRealtime() - beginClock;
        // The duration comes from the service's dates, but the elapsed time counts from parsing.
        // Example: a 30-minute program (1,800,000 ms between the dates) queried 600,000 ms after
        // parsing leaves 1,200,000; at 1,800,000 ms or more the result clamps to 0.
        return Math.max(0, endDate.getTimeInMillis() - beginDate.getTimeInMillis() - elapsed);
    }

    public PermittedAudience getPermittedAudience() {
        return permittedAudience;
    }

    public boolean isKaodashi() {
        return kaodashi;
    }

    public boolean isTimeshiftEnabled() {
        return timeshiftEnabled;
    }

    public NicoNicoCommunity getCommunity() {
        return community;
    }

    public NicoNicoProgramStatistics getStatistics() {
        return statistics;
    }

    /**
     * Keeps the statistics the service gave; false when they are the ones already kept.
     */
    boolean updateStatistics(NicoNicoProgramStatistics newStatistics) {
        // Compares the counts field by field, since the statistics class defines no equals; a new
        // object with the same three counts is dropped, so listeners hear no update.
        if (newStatistics.getWatchCount() == statistics.getWatchCount()
                && newStatistics.getCommentCount() == statistics.getCommentCount()
                && newStatistics.getTimeshiftReservationCount() == statistics.getTimeshiftReservationCount()) {
            return false;
        }
        // The publisher's deliver calls this on the SDK handler; the volatile write lets
        // getStatistics on other threads see the new object.
        statistics = newStatistics;
        return true;
    }
}
