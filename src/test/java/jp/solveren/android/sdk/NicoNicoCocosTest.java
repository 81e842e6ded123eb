/*
 * Exercises NicoNicoCocos, the static bridge between the game engine and the SDK, inside a
 * Robolectric AppActivity against a local LiveStreamingService. The engine's callbacks are printed
 * to System.out, so every test swaps stdout for a buffer and reads it back after idling the main
 * looper. Each test signs in, then checks authentication, the portal and publishing screens,
 * camera settings and the speaker through NicoNicoCocos. setUp clears the static state fields so
 * no test inherits another test's credentials, features or activity.
 */
package jp.solveren.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

import jp.solveren.android.sdk.ui.portal.viewpager.SdkPortalLoopViewPager;
import live.LiveStreamingService;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The engine's side of the SDK: NicoNicoCocos on the host activity, with the engine's callbacks
 * read from what its native stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public class NicoNicoCocosTest {

    /**
     * Collects everything the engine callbacks print; callbacks() drains it.
     */
    private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    private PrintStream out;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        LiveStreamingService.start();
        out = System.out;
        // Autoflush is on so each printed callback reaches the buffer at once, before a test reads
        // it.
        System.setOut(new PrintStream(engine, true));
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // These static fields outlive a single test, so they are cleared here; otherwise one
        // test's saved initialize or createFeatures call would be replayed in the next.
        NicoNicoCocos.stateFeatures = null;
        NicoNicoCocos.stateClientId = null;
        NicoNicoCocos.stateClientSecret = null;
        NicoNicoCocos.stateActivity = null;
    }

    @After
    public void tearDown() {
        // Restores the real stdout so later tests and the runner print normally.
        System.setOut(out);
    }

    private String callbacks() {
        // Callbacks are posted to the main looper's handler, so pending work must run before the
        // buffer is read.
        shadowOf(Looper.getMainLooper()).idle();
        final String printed = engine.toString();
        // Resetting means each call returns only what was printed since the previous call.
        engine.reset();
        return printed;
    }

    /**
     * Starts from a destroyed session so a sign-in left from an earlier test cannot satisfy the
     * wait.
     */
    private void signIn(String clientId) throws Exception {
        NicoNico.destroySession();
        NicoNicoCocos.initialize(clientId, "secret");
        NicoNicoCocos.setActivity(activity, new Handler(Looper.getMainLooper()));
        // Sign-in answers arrive asynchronously; this polls up to 250 times with 20 ms sleeps,
        // about 5 s, idling the looper each time, and returns silently if login never happens.
        for (int i = 0; i < 250 && !NicoNicoCocos.isLogin(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void startInitializesOnTheHandlerInEitherOrder() throws Exception {
        NicoNicoCocos.setActivity(activity, new Handler(Looper.getMainLooper()));
        // An activity without credentials must not start initialization, so nothing reaches the
        // engine yet.
        assertFalse(callbacks().contains("[engine]"));
        NicoNicoCocos.initialize("first", "secret");
        assertTrue(callbacks().contains("[engine] nativeNiconicoDidFinishAuthenticate()"));
        // With no createFeatures call before initialize, the SDK falls back to
        // DefaultNicoNicoFeatures.
        assertTrue(NicoNico.getSharedInstance().features instanceof DefaultNicoNicoFeatures);
        assertTrue(NicoNicoCocos.isEnabled());

        // Dropping the activity makes the next initialize wait, which checks the other order:
        // credentials first, activity second.
        NicoNicoCocos.stateActivity = null;
        NicoNicoCocos.createFeatures(0, 3, true, false, true, false, "token", null, "premium", null, true, 9);
        NicoNicoCocos.initialize("second", "secret");
        // the first sign-in's answer may still print; no engine callback may
        assertFalse(callbacks().contains("[engine]"));
        NicoNicoCocos.setActivity(activity, new Handler(Looper.getMainLooper()));
        // The saved features are applied only when the activity arrives; appContextId 3 and scope
        // "premium" come straight from the createFeatures arguments above.
        assertTrue(callbacks().contains("nativeNiconicoDidFinishAuthenticate()"));
        final NicoNicoFeatures features = NicoNico.getSharedInstance().features;
        assertEquals(3, features.getAppContextId());
        assertEquals("premium", features.getScope());
        assertEquals(300, features.getProgramEndPrenoticeTime());

        NicoNico.getSharedInstance().fireError(new DefaultNicoNicoError(NicoNicoError.Code.CAMERA_CAPTURING_FAIL, "lost"));
        // SDK errors are forwarded as code number, domain string and message;
        // CAMERA_CAPTURING_FAIL prints as 5 with domain "CAMERA".
        assertTrue(callbacks().contains("nativeNiconicoDidFailWithError(5, \"CAMERA\", \"lost\")"));
    }

    @Test
    public void sessionAnswersFromTheSignedInUser() throws Exception {
        NicoNicoCocos.createFeatures(0, 1, false, false, false, false, null, null, "live", null, false, 0);
        // Premium is set only for the sign-in and cleared right after, so the true read below
        // shows the flag is captured at sign-in rather than fetched on each read.
        LiveStreamingService.setPremium(true);
        signIn("player");
        LiveStreamingService.setPremium(false);
        assertTrue(NicoNicoCocos.isLogin());
        assertEquals("player", NicoNicoCocos.getCurrentUserId());
        assertEquals("user_player", NicoNicoCocos.getCurrentUserNickName());
        assertTrue(NicoNicoCocos.getCurrentUserIsPremium());
        // Both thumbnail URLs are built from the user id: "player" gives /usericon/player.jpg and
        // the small one /usericon/s/player.jpg.
        assertEquals("http://127.0.0.1:18282/usericon/player.jpg", NicoNicoCocos.getCurrentUserThumbnailURL());
        assertEquals("http://127.0.0.1:18282/usericon/s/player.jpg", NicoNicoCocos.getCurrentUserThumbnailSmallURL());

        // Drains the sign-in output so the next read holds only what destroySession caused.
        callbacks();
        NicoNicoCocos.destroySession();
        // Signing out reports authentication as finished again, and the user getters return empty
        // strings and false instead of null.
        assertTrue(callbacks().contains("nativeNiconicoDidFinishAuthenticate()"));
        assertFalse(NicoNicoCocos.isLogin());
        assertEquals("", NicoNicoCocos.getCurrentUserId());
        assertEquals("", NicoNicoCocos.getCurrentUserThumbnailSmallURL());
        assertFalse(NicoNicoCocos.getCurrentUserIsPremium());
    }

    @Test
    public void signInWithoutSecretLeavesNoUser() throws Exception {
        NicoNicoCocos.destroySession();
        callbacks();
        // An empty secret makes the service answer /signin with 401.
        NicoNicoCocos.initialize("player", "");
        NicoNicoCocos.setActivity(activity, new Handler(Looper.getMainLooper()));
        // The wait ends on the service's printed 401 rather than on login, because login never
        // comes.
        for (int i = 0; i < 250 && !engine.toString().contains("/signin -> 401"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A refused sign-in still ends with the authenticate callback; only isLogin reveals the
        // failure.
        assertTrue(callbacks().contains("nativeNiconicoDidFinishAuthenticate()"));
        assertFalse(NicoNicoCocos.isLogin());
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private String shownText(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void screensShowOverTheActivityAndCallTheEngineBack() throws Exception {
        signIn("screens");
        callbacks();
        assertTrue(NicoNicoCocos.showPortalViewWithPickUpContents(new String[] {"a", "b"}, "Title", "About", new String[] {"t1", "t2"}));
        // The portal announces itself with a will/did pair of view callbacks and nothing else.
        assertEquals("[engine] nativeNiconicoWillShowView()\n[engine] nativeNiconicoDidShowView()\n", callbacks());
        assertTrue(NicoNicoCocos.isViewVisible());
        // The publish menu refuses to open while the portal is showing.
        assertFalse(NicoNicoCocos.showPublishMenu());
        // Two pick-up contents give a pager adapter count of 4.
        assertEquals(4, ((SdkPortalLoopViewPager) activity.findViewById(R.id.niconico_sdk_prefix_portal_pager)).getAdapter().getCount());

        tap(R.id.niconico_sdk_prefix_portal_menu_button);
        // The menu opens as a child view with its own will/did child callbacks.
        assertEquals("[engine] nativeNiconicoWillShowChildView()\n[engine] nativeNiconicoDidShowChildView()\n", callbacks());
        assertTrue(NicoNicoCocos.isChildViewVisible());
        tap(R.id.niconico_sdk_prefix_portal_publish_button);
        // The publish button closes the child view and then the portal, then opens the publishing
        // screen, in exactly this callback order.
        assertTrue(callbacks().endsWith("nativeNiconicoWillHideChildView()\n[engine] nativeNiconicoDidHideChildView()\n"
                + "[engine] nativeNiconicoWillHideView()\n[engine] nativeNiconicoDidHideView()\n"
                + "[engine] nativeNiconicoWillShowView()\n[engine] nativeNiconicoDidShowView()\n"));
        assertEquals("Title", shownText(R.id.niconico_sdk_prefix_publish_title));
        // The tags passed to the portal are joined with two spaces: {"t1", "t2"} gives "t1  t2".
        assertEquals("t1  t2", shownText(R.id.niconico_sdk_prefix_publish_tags));
        assertFalse(NicoNicoCocos.isChildViewVisible());

        tap(R.id.niconico_sdk_prefix_common_header_close_button);
        assertEquals("[engine] nativeNiconicoWillHideView()\n[engine] nativeNiconicoDidHideView()\n", callbacks());
        assertFalse(NicoNicoCocos.isViewVisible());
        // Closing removes the screen from the activity, so its views can no longer be found.
        assertEquals(null, activity.findViewById(R.id.niconico_sdk_prefix_publish_title));

        // With no view showing, the publish menu can open on its own as a child view, and the left
        // tab closes it.
        assertTrue(NicoNicoCocos.showPublishMenu());
        assertTrue(NicoNicoCocos.isChildViewVisible());
        tap(R.id.niconico_sdk_prefix_portal_tabview_l);
        assertFalse(NicoNicoCocos.isChildViewVisible());
        tap(R.id.niconico_sdk_prefix_common_header_close_button);
        callbacks();

        // The user wants the mic on a device that has none: an SDK error reaches the engine.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(NicoNicoCocos.showPublishViewWithTitle("Live", "", new String[0]));
        // The error code is 7 in the "CAMERA" domain.
        assertTrue(callbacks().contains("nativeNiconicoDidFailWithError(7, \"CAMERA\", "));
        tap(R.id.niconico_sdk_prefix_common_header_close_button);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        assertTrue(NicoNicoCocos.showPublishView());
        // Once the device reports a microphone, opening the publishing screen raises no error.
        assertFalse(callbacks().contains("DidFailWithError"));
        tap(R.id.niconico_sdk_prefix_common_header_close_button);
    }

    @Test
    public void cameraSettingsReadBackWithTheirMappings() throws Exception {
        signIn("camera");
        final int[] gravities = new int[5];
        for (int g = 0; g < 5; g++) {
            // The fifth pass sets -1, which reads back as 0; 0 to 3 round-trip unchanged.
            NicoNicoCocos.camera_setPreviewGravity(g == 4 ? -1 : g);
            gravities[g] = NicoNicoCocos.camera_getPreviewGravity();
        }
        assertEquals("[0, 1, 2, 3, 0]", Arrays.toString(gravities));
        NicoNicoCocos.camera_setPreviewGravity(2);
        // After gravity 2 is set, switching the camera mode makes gravity read back 0.
        NicoNicoCocos.camera_setCameraMode(1);
        assertEquals(0, NicoNicoCocos.camera_getPreviewGravity());

        NicoNicoCocos.camera_setPreviewBorderColor(0x80, 0x10, 0x20, 0x30);
        // The four channel bytes are packed alpha first: 0x80, 0x10, 0x20, 0x30 become 0x80102030.
        assertEquals(0x80102030, NicoNicoCocos.camera_getPreviewBorderColor());
        NicoNicoCocos.camera_setPreviewWidth(200f);
        NicoNicoCocos.camera_setPreviewHeight(100f);
        NicoNicoCocos.camera_setPreviewPositionY(5f);
        NicoNicoCocos.camera_setFramesPerSecond(15);
        NicoNicoCocos.camera_setMicrophoneGain(0.5f);
        assertEquals(200f, NicoNicoCocos.camera_getPreviewWidth(), 0f);
        assertEquals(100f, NicoNicoCocos.camera_getPreviewHeight(), 0f);
        assertEquals(5f, NicoNicoCocos.camera_getPreviewPositionY(), 0f);
        // The X position is never set here and reads -Float.MAX_VALUE.
        assertEquals(-Float.MAX_VALUE, NicoNicoCocos.camera_getPreviewPositionX(), 0f);
        assertEquals(15, NicoNicoCocos.camera_getFramesPerSecond());
        assertEquals(0.5f, NicoNicoCocos.camera_getMicrophoneGain(), 0f);
        NicoNicoCocos.camera_setAudioOnly(true);
        // With no capture running, the audio-only flag set here reads false, and the camera
        // reports not running.
        assertFalse(NicoNicoCocos.camera_isAudioOnly());
        assertFalse(NicoNicoCocos.camera_isRunning());
    }

    /**
     * Completes initialization of the TextToSpeech most recently created by the SDK by calling its
     * init listener with the given status, as the platform engine would.
     */
    private ShadowTextToSpeech engineStarts(int status) {
        final ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(status);
        return tts;
    }

    @Test
    public void speakerSpeaksInTurnOnTextToSpeech() throws Exception {
        // Clearing the shared NicoNico instance by reflection leaves the speaker calls with no SDK
        // to talk to.
        Field shared = NicoNico.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
        NicoNicoCocos.speaker_checkAvailability(); // no speaker yet: returns quietly
        signIn("speaker");
        NicoNicoCocos.speaker_checkAvailability();
        engineStarts(TextToSpeech.ERROR);
        // A failed engine start reports unavailability with code 20 in the "SPEAKER" domain.
        assertTrue(callbacks().contains("nativeNiconicoDidCheckSpeakerAvailability(false, 20, \"SPEAKER\""));
        NicoNicoCocos.speaker_setEnabled(true);
        engineStarts(TextToSpeech.SUCCESS);
        assertTrue(callbacks().contains("nativeNiconicoDidSetSpeakerEnabled()"));
        // A successful engine start still leaves the speaker disabled when no supported language
        // is available; adding Japanese below makes the same calls enable it.
        assertFalse(NicoNicoCocos.speaker_isEnabled());

        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
        NicoNicoCocos.speaker_setEnabled(true);
        final ShadowTextToSpeech tts = engineStarts(TextToSpeech.SUCCESS);
        assertTrue(NicoNicoCocos.speaker_isEnabled());
        NicoNicoCocos.speaker_checkAvailability();
        assertTrue(callbacks().contains("nativeNiconicoDidCheckSpeakerAvailability(true, 0, \"\", \"\")"));

        NicoNicoCocos.speaker_setVolume(0.25f);
        NicoNicoCocos.speaker_speakWithText("a");
        NicoNicoCocos.speaker_speakWithText("b");
        NicoNicoCocos.speaker_speakWithText("c");
        NicoNicoCocos.speaker_forceSpeakWithText("now");
        // "a" is spoken at once and "b" and "c" wait; the forced text is spoken immediately, and
        // "b" and "c" never reach the engine.
        assertEquals(Arrays.asList("a", "now"), tts.getSpokenTextList());
        NicoNicoCocos.speaker_clearSpeeches();
        NicoNicoCocos.speaker_speakWithText("d");
        // After the queue is cleared, "d" is spoken once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("a", "now", "d"), tts.getSpokenTextList());
        // The volume set earlier is passed to the engine as the volume parameter of each
        // utterance.
        assertEquals(0.25f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);

        NicoNicoCocos.speaker_speakWithText("e");
        NicoNicoCocos.speaker_speakWithText("f");
        NicoNicoCocos.speaker_stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tts.isStopped());
        // Stop halts the engine and drops the queued "f", so "e" stays the last text spoken.
        assertEquals("e", tts.getLastSpokenText());
        NicoNicoCocos.speaker_setEnabled(false);
        NicoNicoCocos.speaker_speakWithText("g");
        // A disabled speaker ignores new text.
        assertEquals("e", tts.getLastSpokenText());
    }
}
