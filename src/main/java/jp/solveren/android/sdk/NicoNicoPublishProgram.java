package jp.solveren.android.sdk;

import java.util.Calendar;
import java.util.List;

/**
 * このインターフェースは、配信する番組を表します。
 */
public interface NicoNicoPublishProgram {

    /**
     * このenumは、番組を視聴できる人を列挙します。
     */
    enum PermittedAudience {
    }

    String getProgramId();

    String getTitle();

    String getProgramDescription();

    List<String> getTags();

    String getThumbnailURL();

    Calendar getBeginDate();

    Calendar getEndDate();

    long getRemainingTime();

    PermittedAudience getPermittedAudience();

    boolean isKaodashi();

    boolean isTimeshiftEnabled();

    NicoNicoCommunity getCommunity();

    NicoNicoProgramStatistics getStatistics();
}
