package jp.solveren.android.sdk;

/**
 * このインターフェースは、番組を配信するコミュニティを表します。
 */
public interface NicoNicoCommunity {

    String getCommunityId();

    String getName();

    String getThumbnailURL();
}
