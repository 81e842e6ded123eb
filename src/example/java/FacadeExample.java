/*
 * Drives the NicoNicoCocos facade through five stages in a fixed order: start, session, screens,
 * camera and speaker, after starting LiveStreamingService. Work the facade posts through the
 * handler given to setActivity runs only when Robolectric's main looper is drained. For that
 * reason, nearly every step is followed by idle or idleUntil before its result is printed. Screens
 * are read back by walking the view tree under android.R.id.content, and taps are made by resource
 * id. The screens stage changes device features and permissions and resets the camera and
 * microphone features at its end, so the camera stage runs with neither.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.solveren.android.sdk.NicoNicoCocos;
import jp.solveren.android.sdk.R;
import live.LiveStreamingService;

import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The SDK facade's jobs, driven as the engine drives them: through NicoNicoCocos, on the host
 * activity and a handler on its main looper. The engine's callbacks print as "[engine] ...".
 */
public class FacadeExample {

    static void run(Activity host) throws Exception {
        LiveStreamingService.start();
        start(host);
        session();
        screens(host);
        camera();
        speaker();
    }

    /** Runs what was posted to the main looper until the condition holds (at most 5 s). */
    static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The loop runs 250 rounds with 20 ms sleeps, about 5 s. If the condition never holds it
        // returns silently, and the caller prints whatever state resulted.
        for (int i = 0; i < 250; i++) {
            // Drains first, so the condition sees the effect of everything posted so far.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /**
     * A single pass that runs the tasks due on the main looper, for steps that post once and need
     * no polling.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void start(Activity host) throws Exception {
        Example.say("facade 1: start (createFeatures, initialize before setActivity)");
        NicoNicoCocos.createFeatures(0, 1, true, true, true, true, "cocos-access-token", "cocos-refresh-token",
                "live", "cocos://signed-in", false, 7);
        NicoNicoCocos.initialize("cocos-client", "cocos-secret");
        // Printed before and again after setActivity, so the two lines show what attaching the
        // activity changed.
        Example.say("  after initialize, before setActivity: isEnabled " + NicoNicoCocos.isEnabled());
        NicoNicoCocos.setActivity(host, new Handler(Looper.getMainLooper()));
        // The start stage ends only once login holds or 5 s pass, and the session stage reads the
        // user fields that login fills in.
        idleUntil(() -> NicoNicoCocos.isLogin());
        Example.say("  after setActivity: isEnabled " + NicoNicoCocos.isEnabled());
    }

    static void session() throws Exception {
        Example.say("facade 2: session");
        Example.say("  version " + NicoNicoCocos.getVersion() + ", isLogin " + NicoNicoCocos.isLogin());
        Example.say("  user id " + NicoNicoCocos.getCurrentUserId() + ", nickname " + NicoNicoCocos.getCurrentUserNickName()
                + ", premium " + NicoNicoCocos.getCurrentUserIsPremium());
        Example.say("  thumbnails " + NicoNicoCocos.getCurrentUserThumbnailURL() + " "
                + NicoNicoCocos.getCurrentUserThumbnailSmallURL());
        NicoNicoCocos.setConfigurationMode(1);
        // Each facade call here is followed by a drain so its posted work finishes before the next
        // call and before the printout.
        idle();
        NicoNicoCocos.destroySession();
        idle();
        // The user id is quoted so that an empty id stays visible in the output.
        Example.say("  after destroySession: isLogin " + NicoNicoCocos.isLogin() + ", user id \""
                + NicoNicoCocos.getCurrentUserId() + "\", premium " + NicoNicoCocos.getCurrentUserIsPremium());
        Thread.sleep(200);
    }

    /** The SDK screen over the host's content: its widgets and the texts it shows. */
    static String screen(Activity host) {
        // Drains first so views the facade posted are attached. The last child of the content
        // frame is the one added most recently and is drawn on top.
        idle();
        final ViewGroup content = host.findViewById(android.R.id.content);
        if (content.getChildCount() == 0) {
            return "no screen";
        }
        final List<String> shown = new ArrayList<>();
        // Only this topmost child is described. The host's own layout below it is left out.
        describe(content.getChildAt(content.getChildCount() - 1), shown);
        return String.join(" ", shown);
    }

    /**
     * A depth-first walk that appends one token per view in child order. A view that is not
     * VISIBLE (GONE or INVISIBLE) is skipped together with its whole subtree.
     */
    private static void describe(View view, List<String> shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        final String name = view.getClass().getSimpleName();
        if (view instanceof android.support.v4.view.ViewPager) {
            // the page in sight
            final ViewGroup pager = (ViewGroup) view;
            // Prints the current item and the adapter count less two. The pages are not walked by
            // the generic branch below.
            shown.add(name + "(page " + ((android.support.v4.view.ViewPager) view).getCurrentItem() + " of "
                    + (((android.support.v4.view.ViewPager) view).getAdapter().getCount() - 2) + ")");
            for (int i = 0; i < pager.getChildCount(); i++) {
                // A ViewPager lays its pages side by side, and the page whose left edge equals the
                // pager's scroll offset is the one on screen. Neighbouring pages it keeps are
                // skipped.
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                    describe(pager.getChildAt(i), shown);
                }
            }
            return;
        }
        if (view instanceof jp.solveren.android.sdk.ui.livecreate.SdkToggleButton) {
            // A toggle is reported only as on or off, and its children are not walked.
            shown.add(name + (((jp.solveren.android.sdk.ui.livecreate.SdkToggleButton) view).isChecked() ? "(on)" : "(off)"));
            return;
        }
        // Classes whose names start with Sdk are named, except SdkPortalTabButtonView. That view's
        // text and children are still reported by the steps below.
        if (name.startsWith("Sdk") && !name.equals("SdkPortalTabButtonView")) {
            shown.add(name);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Empty texts are skipped, and selected views get a leading "*" so the active tab or
            // item can be seen.
            shown.add((view.isSelected() ? "*" : "") + "\"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            // a view switcher shows one child
            if (group instanceof android.widget.ViewAnimator) {
                // Only the child on display is walked, so hidden alternatives in the switcher
                // never appear.
                describe(((android.widget.ViewAnimator) group).getCurrentView(), shown);
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), shown);
            }
        }
    }

    static void visibility() {
        idle();
        Example.say("  isViewVisible " + NicoNicoCocos.isViewVisible() + ", isChildViewVisible "
                + NicoNicoCocos.isChildViewVisible());
    }

    static void click(Activity host, int id, String what) {
        Example.say("  user taps " + what);
        // The id must be in the current view hierarchy. Otherwise findViewById returns null and
        // performClick throws NullPointerException. The drain afterwards lets the click's posted
        // work update the screen.
        host.findViewById(id).performClick();
        idle();
    }

    static void screens(Activity host) {
        Example.say("facade 3: screens");
        Example.say("  showPortalViewWithPickUpContents([RPG, Speedrun, Music]) -> "
                + NicoNicoCocos.showPortalViewWithPickUpContents(new String[] {"RPG", "Speedrun", "Music"}));
        Example.say("  shown: " + screen(host));
        visibility();
        // Called while the portal is open, to print what the facade returns when a screen is
        // already shown.
        Example.say("  showPublishView while the portal shows -> " + NicoNicoCocos.showPublishView());
        click(host, R.id.niconico_sdk_prefix_portal_menu_button, "the menu button");
        Example.say("  shown: " + screen(host));
        visibility();
        click(host, R.id.niconico_sdk_prefix_portal_tabview_l, "the left tab");
        visibility();
        click(host, R.id.niconico_sdk_prefix_common_header_close_button, "close");
        visibility();

        // This overload also passes a title, a description and tags, which the publish screen
        // opened from the right tab may show.
        Example.say("  showPortalViewWithPickUpContents([Puzzle], \"My run\", \"Any%\", [game, live]) -> "
                + NicoNicoCocos.showPortalViewWithPickUpContents(new String[] {"Puzzle"}, "My run", "Any%",
                        new String[] {"game", "live"}));
        click(host, R.id.niconico_sdk_prefix_portal_tabview_r, "the right tab");
        click(host, R.id.niconico_sdk_prefix_portal_publish_button, "\"Set up a broadcast\"");
        Example.say("  shown: " + screen(host));
        visibility();
        click(host, R.id.niconico_sdk_prefix_common_header_close_button, "close");

        Example.say("  showPublishMenu() -> " + NicoNicoCocos.showPublishMenu());
        Example.say("  shown: " + screen(host));
        visibility();
        click(host, R.id.niconico_sdk_prefix_common_header_close_button, "close");

        Example.say("  (the user has granted the mic; the device has no microphone that records)");
        // RECORD_AUDIO is granted while FEATURE_MICROPHONE is still unset, so the publish view
        // sees the permission without a recording device.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Example.say("  showPublishView() -> " + NicoNicoCocos.showPublishView());
        idle();
        Example.say("  shown: " + screen(host));
        click(host, R.id.niconico_sdk_prefix_common_header_close_button, "close");

        Example.say("  (the device has a camera and a microphone, and the user has granted the camera)");
        // Camera and microphone features and the camera permission are in place for this publish
        // view. The features are switched off again at the end of the stage so the camera stage
        // runs without them.
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Example.say("  showPublishViewWithTitle(\"Speedrun\", \"Any% tonight\", [game, rpg]) -> "
                + NicoNicoCocos.showPublishViewWithTitle("Speedrun", "Any% tonight", new String[] {"game", "rpg"}));
        idle();
        // The settings screen is opened before reading the screen and whether the camera runs. The
        // running flag is read again after close to show the change.
        click(host, R.id.niconico_sdk_prefix_publish_settings_button, "\"More settings\"");
        Example.say("  shown: " + screen(host));
        Example.say("  camera_isRunning " + NicoNicoCocos.camera_isRunning());
        click(host, R.id.niconico_sdk_prefix_common_header_close_button, "close");
        Example.say("  camera_isRunning " + NicoNicoCocos.camera_isRunning());
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
    }

    static void camera() {
        Example.say("facade 4: camera settings, read back");
        // Values 0 to 3 and 9 are set one by one, and each is read straight back to show what the
        // getter returns for it.
        for (int gravity : new int[] {0, 1, 2, 3, 9}) {
            NicoNicoCocos.camera_setPreviewGravity(gravity);
            Example.say("  camera_setPreviewGravity(" + gravity + ") -> " + NicoNicoCocos.camera_getPreviewGravity());
        }
        // Gravity is set to 3 first, so the value printed after setCameraMode shows whether the
        // mode change replaced it.
        NicoNicoCocos.camera_setPreviewGravity(3);
        NicoNicoCocos.camera_setCameraMode(2);
        Example.say("  camera_setCameraMode(2) resets the gravity -> " + NicoNicoCocos.camera_getPreviewGravity());
        NicoNicoCocos.camera_setPreviewBorderColor(128, 255, 0, 16);
        // The packed colour is printed in hex so each byte of the int can be read.
        Example.say("  border colour (128, 255, 0, 16) -> 0x" + Integer.toHexString(NicoNicoCocos.camera_getPreviewBorderColor()));
        NicoNicoCocos.camera_setPreviewBorderWidth(3.5f);
        NicoNicoCocos.camera_setPreviewWidth(320f);
        NicoNicoCocos.camera_setPreviewHeight(240f);
        NicoNicoCocos.camera_setPreviewMargin(12f);
        NicoNicoCocos.camera_setPreviewPositionX(40f);
        NicoNicoCocos.camera_setPreviewPositionY(60f);
        NicoNicoCocos.camera_setFramesPerSecond(24);
        NicoNicoCocos.camera_setMicrophoneGain(0.75f);
        // All setters run before any getter, so the two lines below show the values read back
        // together.
        NicoNicoCocos.camera_setPreviewVisible(false);
        NicoNicoCocos.camera_setAudioOnly(true);
        Example.say("  border width " + NicoNicoCocos.camera_getPreviewBorderWidth() + ", size "
                + NicoNicoCocos.camera_getPreviewWidth() + "x" + NicoNicoCocos.camera_getPreviewHeight() + ", margin "
                + NicoNicoCocos.camera_getPreviewMargin() + ", position " + NicoNicoCocos.camera_getPreviewPositionX() + ","
                + NicoNicoCocos.camera_getPreviewPositionY());
        Example.say("  fps " + NicoNicoCocos.camera_getFramesPerSecond() + ", microphone gain "
                + NicoNicoCocos.camera_getMicrophoneGain() + ", preview visible " + NicoNicoCocos.camera_isPreviewVisible()
                + ", audio only (unsupported) " + NicoNicoCocos.camera_isAudioOnly());
        Example.say("  running " + NicoNicoCocos.camera_isRunning() + ", video supported "
                + NicoNicoCocos.camera_isVideoRecordingSupported() + ", audio supported "
                + NicoNicoCocos.camera_isAudioRecordingSupported());
    }

    /** Starts the TextToSpeech engine as the device's would, with the given result. */
    static ShadowTextToSpeech engineStarts(int status) {
        // Takes the TextToSpeech constructed most recently and calls its init listener with the
        // status by hand, standing in for the engine's start-up.
        final ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(status);
        return tts;
    }

    static void speaker() {
        Example.say("facade 5: speaker on TextToSpeech");
        NicoNicoCocos.speaker_checkAvailability();
        // Three availability checks get three outcomes in turn: an engine error, success without
        // the Japanese language, and success after Japanese is made available.
        engineStarts(TextToSpeech.ERROR);
        NicoNicoCocos.speaker_checkAvailability();
        engineStarts(TextToSpeech.SUCCESS);
        // Added before the third check so the shadow reports Japanese as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
        NicoNicoCocos.speaker_checkAvailability();
        // Kept because this instance comes from the last check, and its spoken list and stop flag
        // are read below.
        final ShadowTextToSpeech tts = engineStarts(TextToSpeech.SUCCESS);
        NicoNicoCocos.speaker_setEnabled(true);
        NicoNicoCocos.speaker_setPitch(1.25f);
        NicoNicoCocos.speaker_setSpeed(1.5f);
        NicoNicoCocos.speaker_setVolume(0.5f);
        Example.say("  enabled " + NicoNicoCocos.speaker_isEnabled() + ", pitch " + NicoNicoCocos.speaker_getPitch()
                + ", speed " + NicoNicoCocos.speaker_getSpeed() + ", volume " + NicoNicoCocos.speaker_getVolume());
        // Three queued texts, one forced text and then clearSpeeches, followed by one more text.
        // The spoken list printed after the drain shows which of them reached the engine.
        NicoNicoCocos.speaker_speakWithText("first comment");
        NicoNicoCocos.speaker_speakWithText("second comment, dropped by clearSpeeches");
        NicoNicoCocos.speaker_speakWithText("third comment, dropped by clearSpeeches");
        NicoNicoCocos.speaker_forceSpeakWithText("forced notice");
        NicoNicoCocos.speaker_clearSpeeches();
        NicoNicoCocos.speaker_speakWithText("fourth comment");
        idle();
        // Reads the volume float from the parameters of the last speak call. The speaker volume
        // was set to 0.5 above.
        Example.say("  spoken (TextToSpeech shadow): " + tts.getSpokenTextList() + ", volume param "
                + ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME));
        NicoNicoCocos.speaker_speakWithText("fifth comment, stopped");
        NicoNicoCocos.speaker_stop();
        Example.say("  after speaker_stop: engine stopped " + tts.isStopped());
        NicoNicoCocos.speaker_setEnabled(false);
        // Spoken after the speaker is disabled. The last spoken text printed below shows whether
        // it reached the engine.
        NicoNicoCocos.speaker_speakWithText("not spoken while disabled");
        idle();
        Example.say("  disabled: enabled " + NicoNicoCocos.speaker_isEnabled() + ", last spoken \""
                + tts.getLastSpokenText() + "\"");
    }
}
