/*
 * Holds policy-name constants; the private constructor keeps the class from being instantiated.
 */
package jp.solveren.android.sdk;

/**
 * このクラスは、端末の対応状況を検証する方針の名前を定義します。
 */
public final class NicoNicoSupportValidationPolicy {

    /** 対応が確認された端末のみ許可します。 */
    public static final String STRICT = "strict";

    private NicoNicoSupportValidationPolicy() {
    }
}
