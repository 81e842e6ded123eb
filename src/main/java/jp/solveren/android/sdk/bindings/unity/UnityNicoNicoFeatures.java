/*
 * Turns a JSON settings string into a features object, falling back to the default features when
 * parsing fails. Every key is read with a required getter, so a single missing or mistyped key
 * sends the whole input to the default.
 */
package jp.solveren.android.sdk.bindings.unity;

import java.util.EnumSet;

import jp.solveren.android.sdk.DefaultNicoNicoFeatures;
import jp.solveren.android.sdk.NicoNicoAvailableServiceType;
import jp.solveren.android.sdk.NicoNicoFeatures;
import jp.solveren.android.sdk.infrastructure.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityNicoNicoFeatures {
    private static final String tag = UnityNicoNicoFeatures.class.getSimpleName();

    public static NicoNicoFeatures createFeatures(String featuresJSON) {
        try {
	        Logger.d(tag, "parse featuresJSON");
            JSONObject object = new JSONObject(featuresJSON);

            EnumSet<NicoNicoAvailableServiceType> availableServiceTypeSet = EnumSet.noneOf(NicoNicoAvailableServiceType.class);
            int availableServiceType = object.getInt("AvailableServices");
            // Only bit 0x1 of the mask is checked and mapped to LIVE; other bits are ignored, so 3
            // yields {LIVE} and 2 yields an empty set.
            if (0 != (availableServiceType & 0x1)) {
                availableServiceTypeSet.add(NicoNicoAvailableServiceType.LIVE);
            }
            // All values are read before any of them is logged, so a failure on a later key
            // produces no value logs at all.
            int maxCapacity = object.getInt("MaxCapacityForLiveComments");
            boolean enableTwitter = object.getBoolean("EnableShareTwitter");

            String twitterClient = object.getString("TwitterClientId");
            String twitterSecrect = object.getString("TwitterClientSecret");
            boolean enableRendering = object.getBoolean("EnableRenderingCommentsForPublish");
            boolean shouldGenerateDummyComment = object.getBoolean("ShouldGenerateDummyCommentsForPublishing");
            boolean permittedRecordingCamera = object.getBoolean("PermittedRecordingCameraForPublishing");
            String supportValidationPolicy = object.getString("SupportValidationPolicyForAndroid");
            String frameworkType = object.getString("FrameworkType");
            int programEndPrenoticeTime = object.getInt("ProgramEndPrenoticeTime");

	        Logger.d(tag, "available service type = " + availableServiceType);
	        Logger.d(tag, "maxCapacity = " + maxCapacity);
	        Logger.d(tag, "enable twitter = " + enableTwitter);
	        Logger.d(tag, "twitter client = " + twitterClient);
	        // The secret value itself is never logged, only a mask.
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
            
        } catch (JSONException e) {
            // Any JSON error, including a malformed string, is reported as a warning and replaced
            // by the default features instead of being thrown.
            Logger.postReleaseWarn(e.getLocalizedMessage());
            return new DefaultNicoNicoFeatures();
        }
    }
}
