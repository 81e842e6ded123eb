/*
 * Keeps the code and details exactly as given; NicoNico.fireError passes such an object, for
 * example for a refused program, to the error listener.
 */
package jp.solveren.android.sdk;

/**
 * このクラスは、SDKが通知するエラーです。
 */
public class DefaultNicoNicoError implements NicoNicoError {

    private final Code errorCode;
    private final String errorDetails;

    public DefaultNicoNicoError(Code errorCode, String errorDetails) {
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    @Override
    public Code getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }
}
