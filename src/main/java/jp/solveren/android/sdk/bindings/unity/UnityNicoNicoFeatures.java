package jp.solveren.android.sdk.bindings.unity;

import java.util.EnumSet;

import jp.solveren.android.sdk.DefaultNicoNicoFeatures;
import jp.solveren.android.sdk.NicoNicoAvailableServiceType;
import jp.solveren.android.sdk.NicoNicoFeatures;
import jp.solveren.android.sdk.infrastructure.Logger;

public class UnityNicoNicoFeatures {
    private static final String tag = UnityNicoNicoFeatures.class.getSimpleName();

    /**
     * Builds features from the JSON passed in by Unity; any parse error falls back to the
     * defaults.
     */
    public static NicoNicoFeatures createFeatures(String featuresJSON) {
        try {
	        Logger.d(tag, "parse featuresJSON");
            org.b.c_2 object = new org.b.c_2(featuresJSON);

            EnumSet<NicoNicoAvailableServiceType> availableServiceTypeSet = EnumSet.noneOf(NicoNicoAvailableServiceType.class);
            int availableServiceType = object.d("AvailableServices");
            // Bit 0 of AvailableServices turns on LIVE; every other bit is ignored.
            if (0 != (availableServiceType & 0x1)) {
                availableServiceTypeSet.add(NicoNicoAvailableServiceType.LIVE);
            }
            int maxCapacity = object.d("MaxCapacityForLiveComments");
            boolean enableTwitter = object.b("EnableShareTwitter");

            String twitterClient = object.h("TwitterClientId");
            String twitterSecrect = object.h("TwitterClientSecret");
            boolean enableRendering = object.b("EnableRenderingCommentsForPublish");
            boolean shouldGenerateDummyComment = object.b("ShouldGenerateDummyCommentsForPublishing");
            boolean permittedRecordingCamera = object.b("PermittedRecordingCameraForPublishing");
            String supportValidationPolicy = object.h("SupportValidationPolicyForAndroid");
            String frameworkType = object.h("FrameworkType");
            int programEndPrenoticeTime = object.d("ProgramEndPrenoticeTime");

	        Logger.d(tag, "available service type = " + availableServiceType);
	        Logger.d(tag, "maxCapacity = " + maxCapacity);
	        Logger.d(tag, "enable twitter = " + enableTwitter);
	        Logger.d(tag, "twitter client = " + twitterClient);
	        // The secret itself is never logged, only whether one is present.
	        Logger.d(tag, "twitter secret = " + (twitterSecrect != null ? "****" : null));
	        Logger.d(tag, "enable rendering comments = " + enableRendering);
	        Logger.d(tag, "shouldGenerateDummyComment = " + shouldGenerateDummyComment);
	        Logger.d(tag, "permittedRecordingCamera = " + permittedRecordingCamera);
	        Logger.d(tag, "supportValidationPolicy = " + supportValidationPolicy);
	        Logger.d(tag, "framework Type = " + frameworkType);

            return new ParsedNicoNicoFeatures(maxCapacity, enableTwitter, twitterClient, twitterSecrect, enableRendering,
                    shouldGenerateDummyComment,
                    permittedRecordingCamera,
                    availableServiceTypeSet, supportValidationPolicy, frameworkType, programEndPrenoticeTime);
            
        } catch (org.b.b_2 e) {
            // Malformed JSON or a missing key ends up here, and all settings fall back together.
            Logger.postReleaseWarn(e.getLocalizedMessage());
            return new DefaultNicoNicoFeatures();
        }
    }
}
