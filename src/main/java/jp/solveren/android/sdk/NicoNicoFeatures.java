/*
 * Declares the settings the SDK reads at run time. The publisher reads the comment-rendering flag
 * once, when it is made, and reads the pre-notice time on each tick. The settings from
 * getAppContextId onward have defaults of zero, false or null, which implementations may override.
 */
package jp.solveren.android.sdk;

import java.util.EnumSet;

/**
 * このインターフェースは、SDKの機能設定を表します。既定値は {@link DefaultNicoNicoFeatures} が定義します。
 */
public interface NicoNicoFeatures {

    int getMaxCapacityForLiveComments();

    EnumSet<NicoNicoAvailableServiceType> getAvailableServiceType();

    /**
     * Read once, when a publisher is made, as that publisher's initial comment visibility; a later
     * change here does not reach it.
     */
    boolean getEnableRenderingCommentsForPublish();

    boolean getEnableShareTwitter();

    String getFrameworkType();

    boolean getPermittedRecordingCameraForPublishing();

    boolean getShouldGenerateDummyCommentsForPublishing();

    String getTwitterClientId();

    String getTwitterClientSecret();

    boolean getAudio8bitOnly();

    /**
     * Seconds before the end at which the publisher fires its end pre-notice, once; it is
     * multiplied by 1000 before being compared with the remaining milliseconds.
     */
    int getProgramEndPrenoticeTime();

    String getSupportValidationPolicy();

    /*
     * The settings below are given by the engine's createFeatures; features made otherwise leave
     * them unset.
     */

    default int getAppContextId() {
        return 0;
    }

    default boolean isCommentViewerEnabled() {
        return false;
    }

    default boolean isScreenshotEnabled() {
        return false;
    }

    default boolean isUserAccountEnabled() {
        return false;
    }

    default boolean isVideoRecordingEnabled() {
        return false;
    }

    default String getAccessToken() {
        return null;
    }

    default String getRefreshToken() {
        return null;
    }

    default String getScope() {
        return null;
    }

    default String getRedirectUri() {
        return null;
    }

    default boolean useSandbox() {
        return false;
    }

    default int getExternalId() {
        return 0;
    }
}
