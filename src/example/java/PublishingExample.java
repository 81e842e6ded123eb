/*
 * Walks a broadcaster through the NicoNicoCocos publishing calls against LiveStreamingService and
 * prints each answer with Example.say. run starts the service, and goLive then signs in, fills the
 * publishing screen and starts a program. The later steps read that program's id, so goLive has to
 * run first. Viewers post to the service over HTTP through viewer, and after moves Robolectric's
 * clock forward and settles the main looper so the SDK's periodic work can pick up their posts.
 * Start, pause, restart and stop are each called twice in a row, so the output shows how a
 * repeated call is answered.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import jp.solveren.android.sdk.NicoNicoCocos;
import jp.solveren.android.sdk.R;
import live.LiveStreamingService;

import org.robolectric.shadows.ShadowSystemClock;

/**
 * Publishing, driven as the engine and its user drive it: the publishing screen's start control,
 * then NicoNicoCocos's publisher_* and program_* calls. Viewers reach the live-streaming stand-in
 * as their apps would. The engine's callbacks print as "[engine] ...", the service's answers as
 * "[live service] ...", the RTMP stand-in's calls as "[rtmp] ...". The SDK's clock is Robolectric's,
 * which the example moves on.
 */
public class PublishingExample {

    static void run(Activity host) throws Exception {
        // The service is started before anything else because both the SDK and viewer depend on it
        // listening on LiveStreamingService.PORT.
        LiveStreamingService.start();
        goLive(host);
        controls();
        comments();
        program();
        layout();
        end();
    }

    /** A viewer's app posting to the live-streaming service. */
    static void viewer(String path, String json) throws Exception {
        // The address is the loopback interface, so the request goes to the service started in run
        // in this same process.
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                + LiveStreamingService.PORT + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        // Asking for the response code sends the request body and waits for the answer. Without it
        // the post might not reach the service before the clock moves on. The code itself is
        // discarded.
        connection.getResponseCode();
        connection.disconnect();
    }

    /** Moves the clock on by the time given and lets the SDK's second tick fetch and deliver. */
    static void after(Duration time) throws Exception {
        Example.say("  (" + time.getSeconds() + " s later)");
        // Only Robolectric's clock moves. No real time passes here apart from the sleeps inside
        // settle.
        ShadowSystemClock.advanceBy(time);
        settle();
    }

    /** Runs what the SDK posts for half a second, while its requests come back. */
    static void settle() throws Exception {
        // Twenty-five rounds of 20 ms give about half a second of real time. Idling the main
        // looper on each round runs whatever the SDK has posted, and the sleep gives its
        // background requests time to return.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void goLive(Activity host) throws Exception {
        Example.say("publishing 1: going live");
        // These two calls come before initialize, so they print what the SDK answers while no user
        // is signed in and no program exists.
        Example.say("  no program yet: publisher_isPublishReady " + NicoNicoCocos.publisher_isPublishReady()
                + ", publisher_startPublishing -> " + NicoNicoCocos.publisher_startPublishing());
        NicoNicoCocos.initialize("cocos-client", "cocos-secret");
        // The next step needs the user id, so it waits on isLogin.
        FacadeExample.idleUntil(() -> NicoNicoCocos.isLogin());
        Example.say("  signed in as " + NicoNicoCocos.getCurrentUserId());
        Example.say("  (the device has a camera and a mic; the user has granted both)");
        // The camera and microphone features and both runtime permissions are set before the
        // publishing screen opens, so the screen sees a device that can broadcast.
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Example.say("  showPublishViewWithTitle(\"Speedrun\", \"Any% tonight\", [game, rpg]) -> "
                + NicoNicoCocos.showPublishViewWithTitle("Speedrun", "Any% tonight", new String[] {"game", "rpg"}));
        // The clicks follow the screen's own order: expand the settings, turn timeshift on, print
        // the screen, then start.
        FacadeExample.click(host, R.id.niconico_sdk_prefix_publish_settings_button, "\"More settings\"");
        FacadeExample.click(host, R.id.niconico_sdk_prefix_publish_timeshift_switch, "\"Timeshift\"");
        Example.say("  shown: " + FacadeExample.screen(host));
        FacadeExample.click(host, R.id.niconico_sdk_prefix_publish_start_button, "\"Start broadcasting\"");
        // It waits on publisher_isPublishReady because the program id and title printed next only
        // exist once the program has been created.
        FacadeExample.idleUntil(() -> NicoNicoCocos.publisher_isPublishReady());
        Example.say("  publisher_isPublishReady " + NicoNicoCocos.publisher_isPublishReady() + ", program "
                + NicoNicoCocos.program_getProgramId() + " \"" + NicoNicoCocos.program_getTitle() + "\"");
        FacadeExample.click(host, R.id.niconico_sdk_prefix_common_header_close_button, "close");

        Example.say("  a viewer comments before the stream connects (it comes while disconnected)");
        // The comment is posted before publisher_startPublishing, so it is already waiting on the
        // service when the stream connects.
        viewer("/comment", "{\"program_id\":\"" + NicoNicoCocos.program_getProgramId()
                + "\",\"user_id\":\"viewer-1\",\"text\":\"waiting!\",\"rank\":3,\"role_type\":1,\"type\":0,\"is_184\":true}");
        after(Duration.ofSeconds(1));

        // Both calls are made back to back, so the second shows how a start is answered while the
        // first one is still connecting.
        Example.say("  publisher_startPublishing -> " + NicoNicoCocos.publisher_startPublishing()
                + ", again at once -> " + NicoNicoCocos.publisher_startPublishing());
        // Elapsed and remaining times are read only after publisher_isPublishing turns true, so
        // they come from a running broadcast.
        FacadeExample.idleUntil(() -> NicoNicoCocos.publisher_isPublishing());
        Example.say("  publisher_isPublishing " + NicoNicoCocos.publisher_isPublishing() + ", elapsed "
                + NicoNicoCocos.publisher_getElapsedTime() + " ms, remaining " + NicoNicoCocos.publisher_getRemainingTime() + " ms");
        after(Duration.ofSeconds(1));
        // Pause and restart are each called twice. Idling between the pairs lets
        // publisher_isPaused reflect the first call before it is printed.
        Example.say("  publisher_pausePublishing -> " + NicoNicoCocos.publisher_pausePublishing() + ", again -> "
                + NicoNicoCocos.publisher_pausePublishing());
        FacadeExample.idle();
        Example.say("  publisher_isPaused " + NicoNicoCocos.publisher_isPaused());
        Example.say("  publisher_restartPublishing -> " + NicoNicoCocos.publisher_restartPublishing() + ", again -> "
                + NicoNicoCocos.publisher_restartPublishing());
        FacadeExample.idle();
        Example.say("  publisher_isPaused " + NicoNicoCocos.publisher_isPaused());
    }

    static void controls() {
        Example.say("publishing 2: controls, read back");
        // Each mode from 0 to 4 is set and immediately read back into the slot with its own index.
        // The printed array therefore shows what the SDK keeps for each value it was given.
        final int[] modes = new int[5];
        for (int mode = 0; mode < 5; mode++) {
            NicoNicoCocos.publisher_setCameraMode(mode);
            modes[mode] = NicoNicoCocos.publisher_getCameraMode();
        }
        Example.say("  publisher_setCameraMode(0..4) -> " + Arrays.toString(modes));
        final int[] qualities = new int[6];
        // Qualities 0 to 5 are read back the same way, but through getQuality.
        for (int quality = 0; quality < 6; quality++) {
            NicoNicoCocos.publisher_setQuality(quality);
            qualities[quality] = NicoNicoCocos.getQuality();
        }
        Example.say("  publisher_setQuality(0..5) -> " + Arrays.toString(qualities));
        // The four getters are read right after the setter, so the print compares what was given
        // (10, 20, 300, 120) with what the SDK kept.
        NicoNicoCocos.publisher_setCommentStageRect(10, 20, 300, 120);
        Example.say("  publisher_setCommentStageRect(10, 20, 300, 120) -> left " + NicoNicoCocos.publisher_getCommentStageRectLeft()
                + ", top " + NicoNicoCocos.publisher_getCommentStageRectTop() + ", width "
                + NicoNicoCocos.publisher_getCommentStageRectWidth() + ", height " + NicoNicoCocos.publisher_getCommentStageRectHeight());
        Example.say("  comments visible " + NicoNicoCocos.publisher_isCommentVisible());
        NicoNicoCocos.publisher_setCommentVisibility(false);
        NicoNicoCocos.publisher_setLiveAudioVolume(0.5f);
        NicoNicoCocos.publisher_setMicrophoneGain(0.8f);
        Example.say("  publisher_setCommentVisibility(false), setLiveAudioVolume(0.5), setMicrophoneGain(0.8) -> visible "
                + NicoNicoCocos.publisher_isCommentVisible() + ", live audio " + NicoNicoCocos.publisher_getLiveAudioVolume()
                + ", microphone " + NicoNicoCocos.publisher_getMicrophoneGain());
    }

    static void comments() throws Exception {
        Example.say("publishing 3: comments and statistics");
        // The JSON fragment is built once so every viewer post below names the current program.
        final String program = "\"program_id\":\"" + NicoNicoCocos.program_getProgramId() + "\"";
        // The statistics are printed before the viewers arrive and again at the end of this step,
        // so the two lines can be compared.
        Example.say("  statistics: watch " + NicoNicoCocos.getWatchCount() + ", comments " + NicoNicoCocos.getCommentCount()
                + ", timeshift reservations " + NicoNicoCocos.getTimeshiftReservationCount());
        Example.say("  two viewers come, one reserves the timeshift; they comment, one with a back-stage pass");
        // Two watches are posted, one of them with reserve_timeshift, followed by a plain comment
        // and one carrying back_stage_pass, a nickname and type 2.
        viewer("/watch", "{" + program + ",\"user_id\":\"viewer-1\",\"reserve_timeshift\":true}");
        viewer("/watch", "{" + program + ",\"user_id\":\"viewer-2\"}");
        viewer("/comment", "{" + program + ",\"user_id\":\"viewer-1\",\"text\":\"nice run\",\"rank\":3,\"role_type\":1,\"type\":0,\"is_184\":true}");
        viewer("/comment", "{" + program + ",\"user_id\":\"viewer-2\",\"text\":\"hi from backstage\",\"back_stage_pass\":true,"
                + "\"nickname\":\"Backstage Bob\",\"type\":2}");
        Example.say("  publisher_postBroadcasterCommentText(\"thanks for watching\"), then (\"\")");
        // settle runs after each broadcaster comment, so the first request has finished before the
        // empty one is sent.
        NicoNicoCocos.publisher_postBroadcasterCommentText("thanks for watching");
        settle();
        NicoNicoCocos.publisher_postBroadcasterCommentText("");
        settle();
        // The one-second advance gives the SDK's periodic fetch a chance to pick up the viewers'
        // watches and comments before the statistics are read again.
        after(Duration.ofSeconds(1));
        Example.say("  statistics: watch " + NicoNicoCocos.getWatchCount() + ", comments " + NicoNicoCocos.getCommentCount()
                + ", timeshift reservations " + NicoNicoCocos.getTimeshiftReservationCount());
    }

    static void program() {
        Example.say("publishing 4: the program");
        Example.say("  community " + NicoNicoCocos.getCommunityId() + " \"" + NicoNicoCocos.getName() + "\" "
                + NicoNicoCocos.getThumbnailURL());
        Example.say("  id " + NicoNicoCocos.program_getProgramId() + ", title \"" + NicoNicoCocos.program_getTitle()
                + "\", description \"" + NicoNicoCocos.program_getProgramDescription() + "\", tags "
                + Arrays.toString(NicoNicoCocos.program_getTags()) + ", thumbnail " + NicoNicoCocos.program_getThumbnailURL());
        // The program length in minutes is end minus begin divided by 60000, rounded down. For
        // example, a difference of 1,800,000 ms prints 30.
        Example.say("  begin " + NicoNicoCocos.program_getBeginDate() + ", end " + NicoNicoCocos.program_getEndDate()
                + " (" + (NicoNicoCocos.program_getEndDate() - NicoNicoCocos.program_getBeginDate()) / 60000 + " min), remaining "
                + NicoNicoCocos.program_getRemainingTime() + " ms");
        Example.say("  permitted audience " + NicoNicoCocos.program_getPermittedAudience() + ", kaodashi "
                + NicoNicoCocos.program_isKaodashi() + ", timeshift " + NicoNicoCocos.program_isTimeshiftEnabled());
    }

    static void layout() {
        Example.say("publishing 5: composition layout (the engine's callback prints it)");
        Example.say("  publisher_getVideoCompositionLayout() before any is set");
        // The getter's return value is ignored because the layout is printed by the engine's
        // callback. This first call shows what is reported before any layout has been set.
        NicoNicoCocos.publisher_getVideoCompositionLayout();
        Example.say("  publisher_setVideoCompositionLayout(7, portrait, animation, no flip), then get");
        // The argument order is layout number, portrait, animation, flipY, matching the printed
        // description (7, portrait, animation, no flip).
        NicoNicoCocos.publisher_setVideoCompositionLayout(7, true, true, false);
        NicoNicoCocos.publisher_getVideoCompositionLayout();
        Example.say("  publisher_setVideoCompositionLayout(9, landscape, no animation, flipY), then get");
        NicoNicoCocos.publisher_setVideoCompositionLayout(9, false, false, true);
        NicoNicoCocos.publisher_getVideoCompositionLayout();
    }

    static void end() throws Exception {
        Example.say("publishing 1 (end): the end pre-notice (the features' 300 s before the end), then stop");
        // Twenty-five minutes of clock are moved in a single step. settle inside after then lets
        // the SDK deliver whatever the end of the program triggers.
        after(Duration.ofMinutes(25));
        Example.say("  publisher_stopPublishing -> " + NicoNicoCocos.publisher_stopPublishing() + ", again -> "
                + NicoNicoCocos.publisher_stopPublishing());
        settle();
        // startPublishing is called after the stop to show how a start is answered once the
        // broadcast has ended.
        Example.say("  publisher_isPublishing " + NicoNicoCocos.publisher_isPublishing() + ", publisher_startPublishing -> "
                + NicoNicoCocos.publisher_startPublishing());
    }
}
