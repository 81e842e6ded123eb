package jp.solveren.android.sdk;

/**
 * このenumは、SDKで利用できるサービスの種類を列挙します。
 */
public enum NicoNicoAvailableServiceType {
    /** 生放送 */
    LIVE
}
