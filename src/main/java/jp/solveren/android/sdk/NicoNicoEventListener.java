package jp.solveren.android.sdk;

/**
 * このインターフェースは、SDKの画面(ビューと子ビュー)の表示と非表示、生放送の配信のイベントを受け取ります。
 * The publishing events come on the SDK's handler.
 */
public interface NicoNicoEventListener {

    /**
     * The view and child-view events come on the UI thread, the will event before the change and
     * the did event after it.
     */
    void onWillShowView();

    void onDidShowView();

    void onWillHideView();

    void onDidHideView();

    void onWillShowChildView();

    void onDidShowChildView();

    void onWillHideChildView();

    void onDidHideChildView();

    /**
     * Comes first on the handler's thread, then either onReadyForPublishing or a start error
     * through the error listener.
     */
    void onDidBeginWaitingForPublishing();

    /**
     * The program is made and its publisher can start.
     */
    void onReadyForPublishing(NicoNicoPublisher publisher);

    void onDidStartPublishing();

    void onDidPausePublishing();

    void onDidResumePublishing();

    void onDidFinishPublishing();

    /**
     * Each second while publishing, in milliseconds.
     */
    void onDidUpdateElapsedTime(long elapsedTime, long remainingTime);

    void onProgramEndPrenotice();

    void onDidUpdateProgramStatistics();

    /**
     * Comments come "while disconnected" when the publisher is not streaming.
     */
    void onDidReceiveComment(int vpos, int rank, int number, int roleType, String text, int type, boolean is184,
                             boolean whileDisconnected);

    void onDidReceiveBroadcasterComment(int vpos, String userId, int type, long whenPost, boolean whileDisconnected);

    void onDidReceiveBackStagePassComment(int vpos, String userId, String nickname, int number, int type,
                                          boolean whileDisconnected);
}
