package jp.solveren.android.sdk;

/**
 * このインターフェースは、SDKの画面(ビューと子ビュー)の表示と非表示を受け取ります。
 */
public interface NicoNicoEventListener {

    void onWillShowView();

    void onDidShowView();

    void onWillHideView();

    void onDidHideView();

    void onWillShowChildView();

    void onDidShowChildView();

    void onWillHideChildView();

    void onDidHideChildView();
}
