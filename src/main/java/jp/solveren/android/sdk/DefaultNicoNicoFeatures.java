/*
 * Supplies fixed default answers for each NicoNicoFeatures setting; every method returns a
 * constant and keeps no state, so one instance can be shared, and a subclass can override only the
 * settings it must change.
 */
package jp.solveren.android.sdk;

import java.util.EnumSet;

/**
 * このクラスは、NicoNicoFeaturesインターフェースのデフォルト値を定義します。
 *
 */
public class DefaultNicoNicoFeatures implements NicoNicoFeatures {

    @Override
    public int getMaxCapacityForLiveComments() {
        return 200;
    }

    @Override
    public EnumSet<NicoNicoAvailableServiceType> getAvailableServiceType() {
        // Only the LIVE service type is enabled; EnumSet.of builds a new set on each call, so a
        // caller that edits the result does not affect later calls.
        return EnumSet.of(NicoNicoAvailableServiceType.LIVE);
    }

    @Override
    public boolean getEnableRenderingCommentsForPublish() {
        return true;
    }

    @Override
    public boolean getEnableShareTwitter() {
        return false;
    }

    @Override
    public String getFrameworkType() {
        return "unspecified";
    }

    @Override
    public boolean getPermittedRecordingCameraForPublishing() {
        return true;
    }

    @Override
    public boolean getShouldGenerateDummyCommentsForPublishing() {
        return false;
    }

    @Override
    public String getTwitterClientId() {
        // No Twitter client credentials are given by default, which fits Twitter sharing being
        // off.
        return null;
    }

    @Override
    public String getTwitterClientSecret() {
        return null;
    }

    @Override
    public boolean getAudio8bitOnly() {
        return false;
    }

    @Override
    public int getProgramEndPrenoticeTime() {
        return 300;
    }

    @Override
    public String getSupportValidationPolicy() {
        return NicoNicoSupportValidationPolicy.STRICT;
    }
}
