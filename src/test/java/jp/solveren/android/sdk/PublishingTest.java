/*
 * Drives live publishing the way the game engine does: sign in, open the publishing screen with
 * timeshift on, tap start, then call NicoNicoCocos's publisher_* and program_* methods. The engine
 * callbacks, the local service's answers and the RTMP endpoint's log all go to a swapped stdout,
 * which awaitPrinted polls and callbacks drains. The SDK's periodic tick is driven by advancing
 * Robolectric's system clock and idling the main looper, which lets elapsed time, prenotices,
 * comments and statistics be stepped one second at a time. goLive leaves a program ready but not
 * yet publishing and the screen closed, so each test starts publishing itself.
 */
package jp.solveren.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import live.LiveStreamingService;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Publishing as the engine drives it: the publishing screen's start control, then NicoNicoCocos's
 * publisher_* and program_* calls, with the engine's callbacks (and the RTMP stand-in's calls)
 * read from what is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishingTest {

    /**
     * Holds engine callbacks, service answers and RTMP log lines together, so their relative order
     * can be checked with indexOf.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        LiveStreamingService.start();
        out = System.out;
        System.setOut(new PrintStream(printed, true));
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        NicoNicoCocos.stateFeatures = null;
        // Static publisher state would otherwise carry one test's program into the next.
        NicoNicoCocos.statePublisher = null;
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    /**
     * Runs queued main-looper work first, then returns and clears everything printed so far.
     */
    private String callbacks() {
        shadowOf(Looper.getMainLooper()).idle();
        final String text = printed.toString();
        printed.reset();
        return text;
    }

    /** Runs the main looper until the line has been printed; fails after 5 s. */
    private void awaitPrinted(String line) throws Exception {
        for (int i = 0; i < 250 && !printed.toString().contains(line); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On failure the message includes everything printed, so the missing line can be compared
        // with what actually came.
        assertTrue("no " + line + " in " + printed, printed.toString().contains(line));
    }

    /** One second of the SDK's clock: its tick. */
    private void tick() {
        // Moving the clock makes the SDK's delayed tick due; the idle then runs it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void viewer(String path, String json) throws Exception {
        // Acts as a viewer of the current program by posting to the local service with the program
        // id added to the given JSON.
        new LiveServiceClient(activity).post(path, new JSONObject(json).put("program_id", NicoNicoCocos.program_getProgramId()));
    }

    private void signIn(String clientId, String secret) throws Exception {
        NicoNico.destroySession();
        NicoNicoCocos.initialize(clientId, secret);
        NicoNicoCocos.setActivity(activity, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        // An empty secret can never log in, so the wait is skipped rather than spending the full 5
        // s.
        for (int i = 0; i < 250 && !secret.isEmpty() && !NicoNicoCocos.isLogin(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The publishing screen with timeshift on, its start control tapped; the callbacks until then. */
    private String goLive(String clientId, String secret) throws Exception {
        signIn(clientId, secret);
        assertTrue(NicoNicoCocos.showPublishViewWithTitle("Run", "Any%", new String[] {"game", "rpg"}));
        // The timeshift switch is tapped before start so the program is created with timeshift on,
        // which programAnswersFromTheService reads back.
        activity.findViewById(R.id.niconico_sdk_prefix_publish_timeshift_switch).performClick();
        callbacks();
        activity.findViewById(R.id.niconico_sdk_prefix_publish_start_button).performClick();
        // With an empty secret the program request is refused, so the wait is for the error
        // instead of readiness.
        awaitPrinted(secret.isEmpty() ? "nativeNiconicoDidFailWithError" : "nativeNiconicoReadyForPublishing()");
        final String text = callbacks();
        // Closing the screen does not stop the program; the publisher stays ready for the calls
        // that follow.
        activity.findViewById(R.id.niconico_sdk_prefix_common_header_close_button).performClick();
        callbacks();
        return text;
    }

    @Test
    public void goingLiveStreamsThroughRtmpAndCallsEachStateBack() throws Exception {
        final String ready = goLive("live", "secret");
        assertTrue(ready.indexOf("nativeNiconicoDidBeginWaitingForPublishing()") >= 0);
        // Readiness is reported only after the service has answered /programs with 200.
        assertTrue(ready.indexOf("nativeNiconicoReadyForPublishing()") > ready.indexOf("/programs -> 200"));
        assertTrue(NicoNicoCocos.publisher_isPublishReady());
        // Pausing before publishing has started is refused; start succeeds once and a second start
        // returns false.
        assertFalse(NicoNicoCocos.publisher_pausePublishing());
        assertTrue(NicoNicoCocos.publisher_startPublishing());
        assertFalse(NicoNicoCocos.publisher_startPublishing());
        awaitPrinted("nativeNiconicoDidStartPublishing()");
        // The RTMP endpoint logs the publish under the program id, so the stream is tied to the
        // program just created.
        awaitPrinted("[rtmp] publish live/" + NicoNicoCocos.program_getProgramId() + " with the program's ticket: on air");
        assertTrue(NicoNicoCocos.publisher_isPublishing());

        callbacks();
        tick();
        assertTrue(callbacks().contains("[engine] nativeNiconicoDidUpdateElapsedTime("));
        assertTrue(NicoNicoCocos.publisher_getElapsedTime() >= 1000);
        // The program is 1,800,000 ms long, so one tick leaves at most 1,799,000 ms.
        assertTrue(NicoNicoCocos.publisher_getRemainingTime() <= 1799000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1490));
        tick();
        // About 1492 s elapsed (1 + 1490 + 1) leaves about 308 s, which is too early for a
        // prenotice.
        assertFalse(callbacks().contains("Prenotice"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        tick();
        // Eleven seconds later about 297 s remain and the prenotice fires; the next tick does not
        // repeat it.
        assertTrue(callbacks().contains("[engine] nativeNiconicoProgramEndPrenotice()"));
        tick();
        assertFalse(callbacks().contains("Prenotice"));

        assertTrue(NicoNicoCocos.publisher_pausePublishing());
        // Pause and restart each succeed once; calling either again in the same state returns
        // false.
        assertFalse(NicoNicoCocos.publisher_pausePublishing());
        assertTrue(NicoNicoCocos.publisher_isPaused());
        assertTrue(NicoNicoCocos.publisher_restartPublishing());
        assertFalse(NicoNicoCocos.publisher_restartPublishing());
        // a fetch under way may print the service's answers between them
        final String pausedAndResumed = callbacks();
        assertTrue(pausedAndResumed.indexOf("[engine] nativeNiconicoDidPausePublishing()") >= 0);
        assertTrue(pausedAndResumed.indexOf("[engine] nativeNiconicoDidResumePublishing()")
                > pausedAndResumed.indexOf("[engine] nativeNiconicoDidPausePublishing()"));
        assertTrue(NicoNicoCocos.publisher_stopPublishing());
        assertFalse(NicoNicoCocos.publisher_stopPublishing());
        // Once stopped, the publisher cannot be started again.
        assertFalse(NicoNicoCocos.publisher_startPublishing());
        awaitPrinted("[engine] nativeNiconicoDidFinishPublishing()");
        awaitPrinted(" closed by the publisher after 13 bytes of FLV");
        assertFalse(NicoNicoCocos.publisher_isPublishing());
        // Finishing resets elapsed time to 0.
        assertEquals(0, NicoNicoCocos.publisher_getElapsedTime());
    }

    @Test
    public void programRefusedWhileSignedOutIsAnError() throws Exception {
        final String text = goLive("nobody", "");
        assertTrue(text.contains("nativeNiconicoDidBeginWaitingForPublishing()"));
        // A signed-out program request fails with code 13 in the "PUBLISHER" domain, carrying the
        // service's status, and no publisher state is kept.
        assertTrue(text.contains("nativeNiconicoDidFailWithError(13, \"PUBLISHER\", \"/programs answered 401"));
        assertFalse(text.contains("ReadyForPublishing"));
        assertNull(NicoNicoCocos.statePublisher);
    }

    @Test
    public void controlsReadBackWithTheirMappings() throws Exception {
        goLive("controls", "secret");
        // neither camera nor mic on the publishing screen
        assertEquals(0, NicoNicoCocos.publisher_getCameraMode());
        final int[] modes = new int[5];
        for (int mode = 0; mode < 5; mode++) {
            NicoNicoCocos.publisher_setCameraMode(mode == 4 ? -1 : mode);
            modes[mode] = NicoNicoCocos.publisher_getCameraMode();
        }
        // -1 reads back as 3, while 0 to 3 round-trip unchanged.
        assertArrayEquals(new int[] {0, 1, 2, 3, 3}, modes);
        final int[] qualities = new int[6];
        for (int quality = 0; quality < 6; quality++) {
            NicoNicoCocos.publisher_setQuality(quality == 5 ? 9 : quality);
            qualities[quality] = NicoNicoCocos.getQuality();
        }
        // 9 reads back as 4, the highest accepted quality.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 4}, qualities);

        NicoNicoCocos.publisher_setCommentStageRect(10, 20, 300, 120);
        assertArrayEquals(new int[] {10, 20, 300, 120}, new int[] {NicoNicoCocos.publisher_getCommentStageRectLeft(),
                NicoNicoCocos.publisher_getCommentStageRectTop(), NicoNicoCocos.publisher_getCommentStageRectWidth(),
                NicoNicoCocos.publisher_getCommentStageRectHeight()});
        // Comments are visible unless the engine hides them.
        assertTrue(NicoNicoCocos.publisher_isCommentVisible());
        NicoNicoCocos.publisher_setCommentVisibility(false);
        assertFalse(NicoNicoCocos.publisher_isCommentVisible());
        NicoNicoCocos.publisher_setLiveAudioVolume(0.5f);
        NicoNicoCocos.publisher_setMicrophoneGain(0.25f);
        assertEquals(0.5f, NicoNicoCocos.publisher_getLiveAudioVolume(), 0f);
        assertEquals(0.25f, NicoNicoCocos.publisher_getMicrophoneGain(), 0f);
    }

    @Test
    public void commentsAndStatisticsReachTheEngine() throws Exception {
        goLive("comments", "secret");
        viewer("/comment", "{\"user_id\":\"v1\",\"text\":\"early\",\"rank\":2,\"role_type\":1,\"is_184\":true}");
        tick();
        // A comment posted before publishing is delivered on the next tick through the
        // while-disconnected callback.
        awaitPrinted(", 2, 1, 1, \"early\", 0, true)");
        assertTrue(callbacks().contains("[engine] nativeNiconicoDidReceiveCommentWhileDisconnected("));
        assertEquals(1, NicoNicoCocos.getCommentCount());

        NicoNicoCocos.publisher_startPublishing();
        awaitPrinted("nativeNiconicoDidStartPublishing()");
        viewer("/watch", "{\"user_id\":\"v1\",\"reserve_timeshift\":true}");
        viewer("/watch", "{\"user_id\":\"v2\"}");
        viewer("/comment", "{\"user_id\":\"v1\",\"text\":\"go\",\"type\":1}");
        viewer("/comment", "{\"user_id\":\"v2\",\"text\":\"psst\",\"back_stage_pass\":true,\"nickname\":\"Bob\",\"type\":2}");
        // A non-empty broadcaster comment posts; the empty one fails with code 14 in the
        // "PUBLISHER" domain.
        NicoNicoCocos.publisher_postBroadcasterCommentText("hello");
        awaitPrinted("[engine] nativeNiconicoDidPostBroadcasterComment()");
        NicoNicoCocos.publisher_postBroadcasterCommentText("");
        awaitPrinted("[engine] nativeNiconicoDidFailPostingBroadcasterComment(14, \"PUBLISHER\", ");
        callbacks();
        tick();
        // Statistics are pushed on a tick after the viewers' activity.
        awaitPrinted("nativeNiconicoDidUpdateProgramStatistics()");
        final String text = callbacks();
        assertTrue(text.contains(", 0, 2, 0, \"go\", 1, false)\n[engine] nativeNiconicoDidReceiveBackStagePassComment("));
        assertTrue(text.contains(", \"v2\", \"Bob\", 3, 2)\n[engine] nativeNiconicoDidReceiveBroadcasterComment("));
        assertTrue(text.contains(", \"comments\", 0, "));
        assertFalse(text.contains("WhileDisconnected"));
        assertEquals(2, NicoNicoCocos.getWatchCount());
        // Four comments counted: "early", "go", "psst" and the broadcaster's "hello"; v1's watch
        // is the one timeshift reservation.
        assertEquals(4, NicoNicoCocos.getCommentCount());
        assertEquals(1, NicoNicoCocos.getTimeshiftReservationCount());
        NicoNicoCocos.publisher_stopPublishing();
        awaitPrinted("nativeNiconicoDidFinishPublishing()");
    }

    @Test
    public void programAnswersFromTheService() throws Exception {
        goLive("program", "secret");
        // The community id, name and icon URL all follow from the client id: "program" gives
        // "co_program".
        assertEquals("co_program", NicoNicoCocos.getCommunityId());
        assertEquals("program's community", NicoNicoCocos.getName());
        assertEquals("http://127.0.0.1:18282/communityicon/co_program.jpg", NicoNicoCocos.getThumbnailURL());
        final String id = NicoNicoCocos.program_getProgramId();
        assertTrue(id.startsWith("lv"));
        assertEquals("Run", NicoNicoCocos.program_getTitle());
        assertEquals("Any%", NicoNicoCocos.program_getProgramDescription());
        assertArrayEquals(new String[] {"game", "rpg"}, NicoNicoCocos.program_getTags());
        assertEquals("http://127.0.0.1:18282/thumbnail/" + id + ".jpg", NicoNicoCocos.program_getThumbnailURL());
        // The program runs 30 minutes from a begin date within a minute of now.
        assertEquals(30 * 60000, NicoNicoCocos.program_getEndDate() - NicoNicoCocos.program_getBeginDate());
        assertTrue(Math.abs(System.currentTimeMillis() - NicoNicoCocos.program_getBeginDate()) < 60000);
        assertTrue(NicoNicoCocos.program_getRemainingTime() > 0);
        assertEquals(0, NicoNicoCocos.program_getPermittedAudience());
        assertFalse(NicoNicoCocos.program_isKaodashi());
        // Timeshift is on because goLive tapped the switch before starting.
        assertTrue(NicoNicoCocos.program_isTimeshiftEnabled());
    }

    @Test
    public void compositionLayoutRoundTripsThroughTheEngineCallback() throws Exception {
        goLive("layout", "secret");
        NicoNicoCocos.publisher_setVideoCompositionLayout(7, true, true, false);
        // The layout is not returned directly; each get answers through the engine callback, which
        // prints the computed geometry followed by the four values last set.
        NicoNicoCocos.publisher_getVideoCompositionLayout();
        NicoNicoCocos.publisher_setVideoCompositionLayout(9, false, false, true);
        NicoNicoCocos.publisher_getVideoCompositionLayout();
        assertTrue(callbacks().contains("[engine] nativeGetNicoSolveRenCompositionLayoutCallback(512, 288, 175, 0, 162, 288, 352, 0, 160, 120, 7, true, true, false)\n"
                + "[engine] nativeGetNicoSolveRenCompositionLayoutCallback(512, 288, 0, 0, 384, 216, 384, 192, 128, 96, 9, false, false, true)\n"));
    }
}
