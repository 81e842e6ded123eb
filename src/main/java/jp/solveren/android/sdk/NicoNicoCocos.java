/*
 * Bridges native code and the NicoNico SDK through static methods: native code calls the getters
 * and setters here, and SDK callbacks are forwarded to the native methods declared at the end.
 * Client id, secret, features, activity and handler are kept in static fields. initialize only
 * starts the SDK once all four of client id, secret, activity and handler are present, and it does
 * so by posting to the handler. The event listener built during initialize stores the publisher
 * when publishing becomes ready, and every publisher_ method checks that reference. Enums cross
 * the native boundary as ordinals or small ints, and callbacks that carry results report errors as
 * code ordinal, domain string and details.
 */
package jp.solveren.android.sdk;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and nothing here creates an instance, so one configuration, one listener
 * and one publisher are shared by every caller in the process.
 */
public class NicoNicoCocos
{
    public static final String                                              TAG                                             = "NicoNicoCocos";
    // 一時保存用ステート
    static String                                                           stateClientId;
    /**
     * Together with stateClientId it must be non-null before initialize does anything; both are
     * set only by initialize(String, String).
     */
    static String                                                           stateClientSecret;
    /**
     * Replaced by each createFeatures call; if it is still null when initialize runs, a plain
     * DefaultNicoNicoFeatures takes its place, so features created after initialization reach the
     * SDK only on a later initialize.
     */
    static NicoNicoFeatures                                                 stateFeatures;
    /**
     * Set by setActivity; initialize returns early while it is null.
     */
    static Activity                                                         stateActivity;
    /**
     * SDK initialization, session destruction, configuration changes and the authenticate callback
     * are all posted here. destroySession, setConfigurationMode and
     * authenticateWithCompletionHandler call post on it directly, so setActivity must have
     * supplied a handler before any of them runs.
     */
    private static Handler                                                  stateHandler;
    /**
     * Recreated on each initialize that gets past its checks, then handed to NicoNico.initialize
     * inside the posted Runnable.
     */
    static NicoNicoEventListener                                            nicoNicoEventListener;
    /**
     * Null until the listener's onReadyForPublishing stores the SDK's publisher; nothing in this
     * class sets it back to null, so a later ready callback is the only thing that replaces it.
     */
    static NicoNicoPublisher                                                statePublisher;
    
    // ユーティリティ関数
    public static boolean isEnabled() { return NicoNico.isEnabled(); }
    /**
     * Unlike isEnabled, this and the getters below go through getSharedInstance rather than a
     * static NicoNico call.
     */
    public static boolean isViewVisible() { return NicoNico.getSharedInstance().isViewVisible(); }
    public static boolean isChildViewVisible() { return NicoNico.getSharedInstance().isChildViewVisible(); }
    public static String getVersion() { return NicoNico.getVersion(); }
    /**
     * An empty string means no logged-in user; getCurrentUser is called twice, once for the null
     * test and once for the value.
     */
    public static String getCurrentUserId() { return (NicoNico.getSharedInstance().getCurrentUser() == null) ? "" : NicoNico.getSharedInstance().getCurrentUser().getUserId(); }
    public static String getCurrentUserNickName() { return (NicoNico.getSharedInstance().getCurrentUser() == null) ? "" : NicoNico.getSharedInstance().getCurrentUser().getNickName(); }
    /**
     * A missing user reads as false, the same as a logged-in user without premium, so isLogin is
     * the way to tell those cases apart.
     */
    public static boolean getCurrentUserIsPremium() { return (NicoNico.getSharedInstance().getCurrentUser() == null) ? false : NicoNico.getSharedInstance().getCurrentUser().isPremium(); }
    public static String getCurrentUserThumbnailURL() { return (NicoNico.getSharedInstance().getCurrentUser() == null) ? "" : NicoNico.getSharedInstance().getCurrentUser().getThumbnailURL(); }
    public static String getCurrentUserThumbnailSmallURL() { return (NicoNico.getSharedInstance().getCurrentUser() == null) ? "" : NicoNico.getSharedInstance().getCurrentUser().getThumbnailSmallURL(); }
    /**
     * Uses the same null test as the user getters, so when this is false each of them returns its
     * empty default.
     */
    public static boolean isLogin() { return NicoNico.getSharedInstance().getCurrentUser() != null; }
    /**
     * Every statePublisher getter returns "", 0 or false while no publisher is set. The event
     * listener sets statePublisher when the SDK's program is ready for publishing.
     */
    public static String getCommunityId() { return (statePublisher == null) ? "" : statePublisher.getProgram().getCommunity().getCommunityId(); }
    public static String getName() { return (statePublisher == null) ? "" : statePublisher.getProgram().getCommunity().getName(); }
    public static String getThumbnailURL() { return (statePublisher == null) ? "" : statePublisher.getProgram().getCommunity().getThumbnailURL(); }

    /**
     * Each camera_ getter falls back to 0, 0.0f or false while getCamera returns null, so a zero
     * seen by native code can mean either no camera or a real zero setting.
     */
    public static int camera_getFramesPerSecond()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? 0 : NicoNico.getSharedInstance().getCamera().getFramesPerSecond();
    }

    public static float camera_getMicrophoneGain()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? 0.0f : NicoNico.getSharedInstance().getCamera().getMicrophoneGain();
    }

    /**
     * Returns the color as the single int the camera reports, whereas camera_setPreviewBorderColor
     * takes separate alpha, red, green and blue values.
     */
    public static int camera_getPreviewBorderColor()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? 0 : NicoNico.getSharedInstance().getCamera().getPreviewBorderColor();
    }

    public static float camera_getPreviewBorderWidth()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? 0.0f : NicoNico.getSharedInstance().getCamera().getPreviewBorderWidth();
    }

    /**
     * Returns the enum's ordinal. camera_setPreviewGravity maps 0 to 3 onto TopLeft, TopRight,
     * BottomLeft and BottomRight, so a value read here and set back round-trips only if the enum
     * declares those four in that order.
     */
    public static int camera_getPreviewGravity()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? 0 : NicoNico.getSharedInstance().getCamera().getPreviewGravity().ordinal();
    }

    public static float camera_getPreviewHeight()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? 0.0f : NicoNico.getSharedInstance().getCamera().getPreviewHeight();
    }

    public static float camera_getPreviewMargin()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? 0.0f : NicoNico.getSharedInstance().getCamera().getPreviewMargin();
    }

    public static float camera_getPreviewPositionX()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? 0.0f : NicoNico.getSharedInstance().getCamera().getPreviewPositionX();
    }

    public static float camera_getPreviewPositionY()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? 0.0f : NicoNico.getSharedInstance().getCamera().getPreviewPositionY();
    }

    public static float camera_getPreviewWidth()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? 0.0f : NicoNico.getSharedInstance().getCamera().getPreviewWidth();
    }

    public static boolean camera_isAudioOnly()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? false : false;
    }

    public static boolean camera_isAudioRecordingSupported()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? false : NicoNico.getSharedInstance().getCamera().isAudioRecordingSupported();
    }

    public static boolean camera_isPreviewVisible()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? false : NicoNico.getSharedInstance().getCamera().isPreviewVisible();
    }

    public static boolean camera_isRunning()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? false : NicoNico.getSharedInstance().getCamera().isRunning();
    }

    public static boolean camera_isVideoRecordingSupported()
    {
        return NicoNico.getSharedInstance().getCamera() == null ? false : NicoNico.getSharedInstance().getCamera().isVideoRecordingSupported();
    }

    public static void camera_setAudioOnly(boolean audioOnly)
    {
        if (NicoNico.getSharedInstance().getCamera() == null) return;
        // オーディオオンリーモードは未対応のため何もしない
    }
    
    /**
     * The cameraMode argument is never read. With a camera present, each call moves the preview
     * gravity to TopLeft, the same as camera_setPreviewGravity(0).
     */
    public static void camera_setCameraMode(int cameraMode)
    {
        if (NicoNico.getSharedInstance().getCamera() == null) return;
        // カメラモードは未対応のため、プレビュー位置を左上に戻すのみ
        NicoNico.getSharedInstance().getCamera().setPreviewGravity(NicoNicoCamera.OverlapPreviewGravity.TopLeft);
    }

    /**
     * Like every camera_ setter, this does nothing while there is no camera, so a value set before
     * the camera exists is dropped rather than queued.
     */
    public static void camera_setFramesPerSecond(int framesPerSecond)
    {
        if (NicoNico.getSharedInstance().getCamera() == null) return;
        NicoNico.getSharedInstance().getCamera().setFramesPerSecond(framesPerSecond);
    }

    public static void camera_setMicrophoneGain(float microphoneGain)
    {
        if (NicoNico.getSharedInstance().getCamera() == null) return;
        NicoNico.getSharedInstance().getCamera().setMicrophoneGain(microphoneGain);
    }

    /**
     * The four components are passed through unchanged, with no range check here.
     */
    public static void camera_setPreviewBorderColor(int alpha, int red, int green, int blue)
    {
        if (NicoNico.getSharedInstance().getCamera() == null) return;
        NicoNico.getSharedInstance().getCamera().setPreviewBorderColor(alpha, red, green, blue);
    }

    public static void camera_setPreviewBorderWidth(float previewBorderWidth)
    {
        if (NicoNico.getSharedInstance().getCamera() == null) return;
        NicoNico.getSharedInstance().getCamera().setPreviewBorderWidth(previewBorderWidth);
    }

    /**
     * Values outside 0 to 3 match no case and keep the TopLeft default, so 7 or -1 behave like 0.
     */
    public static void camera_setPreviewGravity(int previewGravity)
    {
        if (NicoNico.getSharedInstance().getCamera() == null) return;
        NicoNicoCamera.OverlapPreviewGravity g = NicoNicoCamera.OverlapPreviewGravity.TopLeft;
        switch (previewGravity)
        {
            case 0:
                g = NicoNicoCamera.OverlapPreviewGravity.TopLeft; break;
            case 1:
                g = NicoNicoCamera.OverlapPreviewGravity.TopRight; break;
            case 2:
                g = NicoNicoCamera.OverlapPreviewGravity.BottomLeft; break;
            case 3:
                g = NicoNicoCamera.OverlapPreviewGravity.BottomRight; break;
        }
        NicoNico.getSharedInstance().getCamera().setPreviewGravity(g);
    }
    
    public static void camera_setPreviewHeight(float previewHeight)
    {
        if (NicoNico.getSharedInstance().getCamera() == null) return;
        NicoNico.getSharedInstance().getCamera().setPreviewHeight(previewHeight);
    }

    public static void camera_setPreviewMargin(float previewMargin)
    {
        if (NicoNico.getSharedInstance().getCamera() == null) return;
        NicoNico.getSharedInstance().getCamera().setPreviewMargin(previewMargin);
    }

    public static void camera_setPreviewPositionX(float previewPositionX)
    {
        if (NicoNico.getSharedInstance().getCamera() == null) return;
        NicoNico.getSharedInstance().getCamera().setPreviewPositionX(previewPositionX);
    }

    public static void camera_setPreviewPositionY(float previewPositionY)
    {
        if (NicoNico.getSharedInstance().getCamera() == null) return;
        NicoNico.getSharedInstance().getCamera().setPreviewPositionY(previewPositionY);
    }

    public static void camera_setPreviewVisible(boolean previewVisible)
    {
        if (NicoNico.getSharedInstance().getCamera() == null) return;
        NicoNico.getSharedInstance().getCamera().setPreviewVisible(previewVisible);
    }
    
    public static void camera_setPreviewWidth(float previewWidth)
    {
        if (NicoNico.getSharedInstance().getCamera() == null) return;
        NicoNico.getSharedInstance().getCamera().setPreviewWidth(previewWidth);
    }
    
    /**
     * onDidUpdateProgramStatistics passes no values to native code, so native code reads the new
     * counts through these getters, which stay 0 until a publisher is stored.
     */
    public static int getWatchCount() { return (statePublisher == null) ? 0 : statePublisher.getProgram().getStatistics().getWatchCount(); }
    public static int getCommentCount() { return (statePublisher == null) ? 0 : statePublisher.getProgram().getStatistics().getCommentCount(); }
    public static int getTimeshiftReservationCount() { return (statePublisher == null) ? 0 : statePublisher.getProgram().getStatistics().getTimeshiftReservationCount(); }

    /**
     * Dates are sent as the milliseconds from getTimeInMillis, so a 0 here means there is no
     * publisher, not an actual date.
     */
    public static long program_getBeginDate() { return (statePublisher == null) ? 0 : statePublisher.getProgram().getBeginDate().getTimeInMillis(); }
    public static long program_getEndDate() { return (statePublisher == null) ? 0 : statePublisher.getProgram().getEndDate().getTimeInMillis(); }
    /**
     * Passes the enum's ordinal, so reordering that enum changes the numbers native code sees.
     */
    public static int program_getPermittedAudience() { return (statePublisher == null) ? 0 : statePublisher.getProgram().getPermittedAudience().ordinal(); }
    public static String program_getProgramDescription() { return (statePublisher == null) ? "" : statePublisher.getProgram().getProgramDescription(); }
    public static String program_getProgramId() { return (statePublisher == null) ? "" : statePublisher.getProgram().getProgramId(); }
    public static long program_getRemainingTime() { return (statePublisher == null) ? 0 : statePublisher.getProgram().getRemainingTime(); }
    /**
     * Copies the tag list into a new array sized to the list. With no publisher it returns an
     * empty array rather than null, so native code can iterate without a null test.
     */
    public static String[] program_getTags() { return (statePublisher == null) ? new String[]{} : statePublisher.getProgram().getTags().toArray(new String[statePublisher.getProgram().getTags().size()]); }
    public static String program_getThumbnailURL() { return (statePublisher == null) ? "" : statePublisher.getProgram().getThumbnailURL(); }
    public static String program_getTitle() { return (statePublisher == null) ? "" : statePublisher.getProgram().getTitle(); }
    public static boolean program_isKaodashi() { return (statePublisher == null) ? false : statePublisher.getProgram().isKaodashi(); }
    public static boolean program_isTimeshiftEnabled() { return (statePublisher == null) ? false : statePublisher.getProgram().isTimeshiftEnabled(); }
    
    /**
     * The ordinal is read back directly, while publisher_setCameraMode maps 0, 1 and 2 to Off,
     * CameraOnly and MicrophoneOnly and anything else to Both, so the two agree only if the enum
     * declares them in that order with Both last.
     */
    public static int publisher_getCameraMode() { return (statePublisher == null) ? 0 : statePublisher.getCameraMode().ordinal(); }
    /**
     * The four comment stage getters each call getCommentStageRect separately; height and width
     * come from the Rect as bottom minus top and right minus left.
     */
    public static int publisher_getCommentStageRectHeight() { return (statePublisher == null) ? 0 : statePublisher.getCommentStageRect().height(); }
    public static int publisher_getCommentStageRectLeft() { return (statePublisher == null) ? 0 : statePublisher.getCommentStageRect().left; }
    public static int publisher_getCommentStageRectTop() { return (statePublisher == null) ? 0 : statePublisher.getCommentStageRect().top; }
    public static int publisher_getCommentStageRectWidth() { return (statePublisher == null) ? 0 : statePublisher.getCommentStageRect().width(); }
    /**
     * Read on demand; onDidUpdateElapsedTime pushes the same kind of values to native code without
     * a call.
     */
    public static long publisher_getElapsedTime() { return (statePublisher == null) ? 0 : statePublisher.getElapsedTime(); }
    public static float publisher_getLiveAudioVolume() { return (statePublisher == null) ? 0.0f : statePublisher.getLiveAudioVolume(); }
    public static float publisher_getMicrophoneGain() { return (statePublisher == null) ? 0.0f : statePublisher.getMicrophoneGain(); }
    /**
     * Returns the ordinal that publisher_setQuality's 0 to 3 mapping is built around, with
     * QualityBest used for any other input there.
     */
    public static int getQuality() { return (statePublisher == null) ? 0 : statePublisher.getQuality().ordinal(); }
    public static long publisher_getRemainingTime() { return (statePublisher == null) ? 0 : statePublisher.getRemainingTime(); }
    public static boolean publisher_isCommentVisible() { return (statePublisher == null) ? false : statePublisher.isCommentVisible(); }
    public static boolean publisher_isPaused() { return (statePublisher == null) ? false : statePublisher.isPaused(); }
    /**
     * True once onReadyForPublishing has stored a publisher, which is the same test every other
     * publisher_ method makes before acting.
     */
    public static boolean publisher_isPublishReady() { return (statePublisher != null); }
    public static boolean publisher_isPublishing() { return (statePublisher == null) ? false : statePublisher.isPublishing(); }
    /**
     * Returns the publisher's own result, or false when there is no publisher, so false alone does
     * not tell native code which case happened.
     */
    public static boolean publisher_pausePublishing() { return (statePublisher == null) ? false : statePublisher.pausePublishing(); }

    /**
     * The outcome arrives later through exactly one of the two native callbacks below. With no
     * publisher the method returns at once and neither callback fires, so native code waiting on a
     * result gets none.
     */
    public static void publisher_postBroadcasterCommentText(String aText)
    {
        if (statePublisher == null) return;
        statePublisher.postBroadcasterCommentText(aText, new NicoNicoPublisher.PostBroadcasterCommentTextCompletionHandler()
        {
            @Override
            public void onComplete(NicoNicoError error)
            {
                if (error == null)
                {
                    nativeNiconicoDidPostBroadcasterComment();
                }
                else
                {
                    // On failure native code receives the error code's ordinal, its domain as a
                    // string and the detail text, the same three values the global error listener
                    // sends.
                    nativeNiconicoDidFailPostingBroadcasterComment(error.getErrorCode().ordinal(), error.getErrorCode().getDomain().toString(), error.getErrorDetails());
                }
            }
        });
    }
    
    /**
     * Like start, stop and pause, this returns the SDK's boolean result or false without a
     * publisher.
     */
    public static boolean publisher_restartPublishing() { return (statePublisher == null) ? false : statePublisher.restartPublishing(); }

    /**
     * Maps 0, 1 and 2 to Off, CameraOnly and MicrophoneOnly; any other value, such as 3 or -1,
     * keeps the Both default.
     */
    public static void publisher_setCameraMode(int cameraMode)
    {
        if (statePublisher == null) return;
        NicoNicoPublisher.NicoNicoPublisherCameraMode c = NicoNicoPublisher.NicoNicoPublisherCameraMode.Both;
        switch (cameraMode)
        {
            case 0: c = NicoNicoPublisher.NicoNicoPublisherCameraMode.Off; break;
            case 1: c = NicoNicoPublisher.NicoNicoPublisherCameraMode.CameraOnly; break;
            case 2: c = NicoNicoPublisher.NicoNicoPublisherCameraMode.MicrophoneOnly; break;
        }
        statePublisher.setCameraMode(c);
    }

    /**
     * Takes a width and height rather than right and bottom edges, the same form the comment stage
     * getters return.
     */
    public static void publisher_setCommentStageRect(int left, int top, int width, int height)
    {
        if (statePublisher == null) return;
        statePublisher.setCommentStageRect(left, top, width, height);
    }
    public static void publisher_setCommentVisibility(boolean value)
    {
        if (statePublisher == null) return;
        statePublisher.setCommentVisible(value);
    }
    /**
     * The percent value is passed through unchanged; no range is enforced here.
     */
    public static void publisher_setLiveAudioVolume(float percent)
    {
        if (statePublisher == null) return;
        statePublisher.setLiveAudioVolume(percent);
    }
    public static void publisher_setMicrophoneGain(float percent)
    {
        if (statePublisher == null) return;
        statePublisher.setMicrophoneGain(percent);
    }
    /**
     * Maps 0 to 3 onto QualityWorst, QualityWorse, QualityMedium and QualityBetter; any other
     * value, such as 4 or -1, keeps QualityBest.
     */
    public static void publisher_setQuality(int quality)
    {
        if (statePublisher == null) return;
        NicoNicoPublisher.NicoNicoPublisherQuality q = NicoNicoPublisher.NicoNicoPublisherQuality.QualityBest;
        switch (quality)
        {
            case 0:
                q = NicoNicoPublisher.NicoNicoPublisherQuality.QualityWorst; break;
            case 1:
                q = NicoNicoPublisher.NicoNicoPublisherQuality.QualityWorse; break;
            case 2:
                q = NicoNicoPublisher.NicoNicoPublisherQuality.QualityMedium; break;
            case 3:
                q = NicoNicoPublisher.NicoNicoPublisherQuality.QualityBetter; break;
        }
        statePublisher.setQuality(q);
    }

    public static boolean publisher_startPublishing() { return (statePublisher == null) ? false : statePublisher.startPublishing(); }
    public static boolean publisher_stopPublishing() { return (statePublisher == null) ? false : statePublisher.stopPublishing(); }

    /**
     * The speaker_ getters fall back to 0.0f or false while getSpeaker returns null, and every
     * speaker_ setter and action does nothing in that case and gives no callback.
     */
    public static float speaker_getPitch()
    {
        return NicoNico.getSharedInstance().getSpeaker() == null ? 0.0f : NicoNico.getSharedInstance().getSpeaker().getPitch();
    }

    public static float speaker_getSpeed()
    {
        return NicoNico.getSharedInstance().getSpeaker() == null ? 0.0f : NicoNico.getSharedInstance().getSpeaker().getSpeed();
    }

    public static float speaker_getVolume()
    {
        return NicoNico.getSharedInstance().getSpeaker() == null ? 0.0f : NicoNico.getSharedInstance().getSpeaker().getVolume();
    }

    public static boolean speaker_isEnabled()
    {
        return NicoNico.getSharedInstance().getSpeaker() == null ? false : NicoNico.getSharedInstance().getSpeaker().isEnabled();
    }

    public static void speaker_setPitch(float pitch)
    {
        if (NicoNico.getSharedInstance().getSpeaker() == null) return;
        NicoNico.getSharedInstance().getSpeaker().setPitch(pitch);
    }

    public static void speaker_setSpeed(float speed)
    {
        if (NicoNico.getSharedInstance().getSpeaker() == null) return;
        NicoNico.getSharedInstance().getSpeaker().setSpeed(speed);
    }
    
    public static void speaker_setVolume(float volume)
    {
        if (NicoNico.getSharedInstance().getSpeaker() == null) return;
        NicoNico.getSharedInstance().getSpeaker().setVolume(volume);
    }
    
    /**
     * nativeNiconicoDidSetSpeakerEnabled fires whatever the outcome. The error handed to
     * onComplete is not forwarded, so native code learns only that the call completed, not whether
     * it succeeded.
     */
    public static void speaker_setEnabled(boolean enabled)
    {
        if (NicoNico.getSharedInstance().getSpeaker() == null) return;
        NicoNico.getSharedInstance().getSpeaker().setEnabled(enabled, new NicoNicoSpeaker.CheckAvailabilityCompletionHandler()
        {
            @Override
            public void onComplete(NicoNicoError error)
            {
                nativeNiconicoDidSetSpeakerEnabled();
            }
        });
    }

    public static void speaker_clearSpeeches()
    {
        if (NicoNico.getSharedInstance().getSpeaker() == null) return;
        NicoNico.getSharedInstance().getSpeaker().clearSpeeches();
    }
    
    public static void speaker_forceSpeakWithText(String text)
    {
        if (NicoNico.getSharedInstance().getSpeaker() == null) return;
        NicoNico.getSharedInstance().getSpeaker().forceSpeakWithText(text);
    }
    
    public static void speaker_speakWithText(String text)
    {
        if (NicoNico.getSharedInstance().getSpeaker() == null) return;
        NicoNico.getSharedInstance().getSpeaker().speakWithText(text);
    }
    
    public static void speaker_stop()
    {
        if (NicoNico.getSharedInstance().getSpeaker() == null) return;
        NicoNico.getSharedInstance().getSpeaker().stop();
    }
    
    /**
     * With a speaker present, exactly one nativeNiconicoDidCheckSpeakerAvailability call follows.
     * Success sends true with code 0 and empty domain and details; failure sends false with the
     * error's ordinal, domain and details. Because 0 can also be a real ordinal, native code
     * should test the boolean first.
     */
    public static void speaker_checkAvailability()
    {
        if (NicoNico.getSharedInstance().getSpeaker() == null) return;
        NicoNico.getSharedInstance().getSpeaker().checkAvailability(new NicoNicoSpeaker.CheckAvailabilityCompletionHandler()
        {
            @Override
            public void onComplete(NicoNicoError error)
            {
                if (error != null)
                {
                    nativeNiconicoDidCheckSpeakerAvailability(
                        false,
                        error.getErrorCode().ordinal(),
                        error.getErrorCode().getDomain().toString(),
                        error.getErrorDetails()
                    );
                }
                else
                {
                    nativeNiconicoDidCheckSpeakerAvailability(
                            true,
                            0,
                            "",
                            ""
                        );
                }
            }
        });
    }
    
    /**
     * Forwards each view show and hide event and each publishing event one-to-one to its native
     * counterpart, and keeps the publisher once it is ready. The listener is rebuilt on every
     * initialize call, replacing the previous static reference.
     */
    private static void createEventListener()
    {
        // The anonymous listener captures no local state; it only calls the static natives and
        // writes statePublisher.
        nicoNicoEventListener = new NicoNicoEventListener()
        {
            @Override
            public void onDidShowChildView()
            {
                nativeNiconicoDidShowChildView();
            }
            @Override
            public void onDidHideChildView()
            {
                nativeNiconicoDidHideChildView();
            }
            @Override
            public void onDidShowView()
            {
                nativeNiconicoDidShowView();
            }
            @Override
            public void onDidHideView()
            {
                nativeNiconicoDidHideView();
            }
            @Override
            public void onWillShowChildView()
            {
                nativeNiconicoWillShowChildView();
            }
            @Override
            public void onWillHideChildView()
            {
                nativeNiconicoWillHideChildView();
            }
            @Override
            public void onWillShowView()
            {
                nativeNiconicoWillShowView();
            }
            @Override
            public void onWillHideView()
            {
                nativeNiconicoWillHideView();
            }
            @Override
            public void onDidBeginWaitingForPublishing()
            {
                nativeNiconicoDidBeginWaitingForPublishing();
            }
            @Override
            public void onReadyForPublishing(NicoNicoPublisher publisher)
            {
                // The publisher is stored before native code is notified, so a native handler can
                // use the publisher_ methods as soon as it receives the ready call.
                statePublisher = publisher;
                nativeNiconicoReadyForPublishing();
            }
            @Override
            public void onDidStartPublishing()
            {
                nativeNiconicoDidStartPublishing();
            }
            @Override
            public void onDidPausePublishing()
            {
                nativeNiconicoDidPausePublishing();
            }
            @Override
            public void onDidResumePublishing()
            {
                nativeNiconicoDidResumePublishing();
            }
            @Override
            public void onDidFinishPublishing()
            {
                nativeNiconicoDidFinishPublishing();
            }
            @Override
            public void onDidUpdateElapsedTime(long elapsedTime, long remainingTime)
            {
                // Both values are forwarded unchanged to native code on each update.
                nativeNiconicoDidUpdateElapsedTime(elapsedTime, remainingTime);
            }
            @Override
            public void onProgramEndPrenotice()
            {
                nativeNiconicoProgramEndPrenotice();
            }
            @Override
            public void onDidUpdateProgramStatistics()
            {
                nativeNiconicoDidUpdateProgramStatistics();
            }
            @Override
            public void onDidReceiveComment(int vpos, int rank, int number, int roleType, String text, int type, boolean is184, boolean whileDisconnected)
            {
                // whileDisconnected chooses which native entry receives the comment; the flag
                // itself is not forwarded.
                if (whileDisconnected) nativeNiconicoDidReceiveCommentWhileDisconnected(vpos, rank, number, roleType, text, type, is184);
                else nativeNiconicoDidReceiveComment(vpos, rank, number, roleType, text, type, is184);
            }
            @Override
            public void onDidReceiveBroadcasterComment(int vpos, String userId, int type, long whenPost, boolean whileDisconnected)
            {
                // Only the connected variant forwards whenPost; the disconnected native signature
                // has no parameter for it.
                if (whileDisconnected) nativeNiconicoDidReceiveBroadcasterCommentWhileDisconnected(vpos, userId, type);
                else nativeNiconicoDidReceiveBroadcasterComment(vpos, userId, type, whenPost);
            }
            @Override
            public void onDidReceiveBackStagePassComment(int vpos, String userId, String nickname, int number, int type, boolean whileDisconnected)
            {
                // Both variants receive the same five values; only the native entry called
                // differs.
                if (whileDisconnected) nativeNiconicoDidReceiveBackStagePassCommentWhileDisconnected(vpos, userId, nickname, number, type);
                else nativeNiconicoDidReceiveBackStagePassComment(vpos, userId, nickname, number, type);
            }
        };
    }
    /**
     * Stores the activity and handler, then initializes at once if credentials are already set.
     * initialize(String, String) and setActivity can therefore be called in either order, and
     * whichever comes second starts the SDK; calling setActivity again later with credentials set
     * runs initialization again.
     */
    public static void setActivity(Activity activity, Handler handler)
    {
        stateActivity = activity;
        stateHandler = handler;
        
        if (stateClientId != null && stateClientSecret != null)
        {
            initialize();
        }
    }
    
    /**
     * Returns silently unless the activity, handler, client id and client secret are all non-null.
     * Otherwise it fills in default features if none exist, rebuilds the listener, and posts the
     * SDK start to the handler, so the SDK is set up on the handler's looper rather than inside
     * this call.
     */
    public static void initialize()
    {
        if (stateActivity == null) return;
        if (stateHandler == null) return;
        if (stateClientId == null || stateClientSecret == null) return;
        
        if (stateFeatures == null)
        {
            stateFeatures = new DefaultNicoNicoFeatures();
        }
        // Built here, before posting, so the listener field already holds the new listener when
        // the Runnable reads it.
        createEventListener();
        
        stateHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The Runnable reads the static fields when it runs, not when it was posted, so a
                // createFeatures or initialize call made in between changes what the SDK receives.
                NicoNico.initialize(stateHandler, stateClientId, stateClientSecret, stateFeatures, stateActivity, nicoNicoEventListener);
                
                // Installed right after NicoNico.initialize in the same Runnable, so errors raised
                // from then on reach nativeNiconicoDidFailWithError as code ordinal, domain string
                // and details.
                NicoNico.getSharedInstance().setErrorListener(new NicoNicoErrorListener()
                {
                    @Override
                    public void onErrorFired(final NicoNicoError error)
                    {
                        nativeNiconicoDidFailWithError(
                            error.getErrorCode().ordinal(),
                            error.getErrorCode().getDomain().toString(),
                            error.getErrorDetails()
                        );
                    }
                });
                
                // Sent as soon as the setup steps above return, with no login test, so native code
                // should use isLogin and the user getters to see the actual state.
                nativeNiconicoDidFinishAuthenticate();
            }
        });
    }
    
    /**
     * Stores the credentials before trying to start; if the activity or handler is still missing,
     * nothing else happens until setActivity supplies them.
     */
    public static void initialize(String cId, String cSecret)
    {
        stateClientId = cId;
        stateClientSecret = cSecret;
        initialize();
    }
    
    /**
     * Only stores the features object; nothing is sent to the SDK until initialize runs.
     * authenticationType is accepted but never read.
     */
    public static void createFeatures(
        int authenticationType,
        int appId,
        boolean isScreenshotEnabled,
        boolean isVideoRecordingEnabled,
        boolean isCommentViewerEnabled,
        boolean isUserAccountEnabled,
        String anAccessToken,
        String aRefreshToken,
        String aScope,
        String aRedirectUri,
        boolean useSandbox,
        int externalId
    )
    {
        // Each override returns the argument captured at creation, so the object cannot change
        // later; calling createFeatures again replaces the whole object instead.
        stateFeatures = new DefaultNicoNicoFeatures()
        {
            @Override
            public int getAppContextId()
            {
                // appId is exposed to the SDK through getAppContextId.
                return appId;
            }

            @Override
            public boolean isCommentViewerEnabled()
            {
                return isCommentViewerEnabled;
            }

            @Override
            public boolean isScreenshotEnabled()
            {
                return isScreenshotEnabled;
            }

            @Override
            public boolean isUserAccountEnabled()
            {
                return isUserAccountEnabled;
            }

            @Override
            public boolean isVideoRecordingEnabled()
            {
                return isVideoRecordingEnabled;
            }

            @Override
            public String getAccessToken()
            {
                return anAccessToken;
            }

            @Override
            public String getRefreshToken()
            {
                return aRefreshToken;
            }

            @Override
            public String getScope()
            {
                return aScope;
            }

            @Override
            public String getRedirectUri()
            {
                return aRedirectUri;
            }

            @Override
            public boolean useSandbox()
            {
                return useSandbox;
            }

            @Override
            public int getExternalId()
            {
                return externalId;
            }
        };
    }
    
    /**
     * Copies the array into a new ArrayList before the call; a null array throws
     * NullPointerException in the loop, so pass an empty array for no contents.
     */
    public static boolean showPortalViewWithPickUpContents(String[] tagPickUpContents)
    {
        List<String> list = new ArrayList<String>();
        for (String e : tagPickUpContents) list.add(e);
        return NicoNico.getSharedInstance().showPortalViewWithPickUpContents(list);
    }
    
    public static boolean showPublishMenu()
    {
        return NicoNico.getSharedInstance().showPublishMenu();
    }
    
    public static boolean showPublishView()
    {
        return NicoNico.getSharedInstance().showPublishView();
    }

    /**
     * Only the tag array is copied into a list; the title and description strings are passed to
     * the SDK unchanged.
     */
    public static boolean showPublishViewWithTitle(
        String initialTitle, 
        String initialDescription,
        String[] tagPickUpContents
    )
    {
        List<String> list = new ArrayList<String>();
        for (String e : tagPickUpContents) list.add(e);
        return NicoNico.getSharedInstance().showPublishViewWithTitle(
            initialTitle,
            initialDescription,
            list
        );
    }

    /**
     * Both arrays are copied into separate lists and each must be non-null; the return value is
     * the SDK's own result.
     */
    public static boolean showPortalViewWithPickUpContents(
        String[] tagPickUpContents,
        String initialTitle,
        String initialDescription,
        String[] tagTags
    )
    {
        List<String> pickUpContents = new ArrayList<String>();
        for (String e : tagPickUpContents) pickUpContents.add(e);
        List<String> tags = new ArrayList<String>();
        for (String e : tagTags) tags.add(e);
        return NicoNico.getSharedInstance().showPortalViewWithPickUpContents(
            pickUpContents,
            initialTitle,
            initialDescription,
            tags
        );
    }

    /**
     * Posted to the handler. After NicoNico.destroySession it raises the same
     * nativeNiconicoDidFinishAuthenticate that initialize and authenticateWithCompletionHandler
     * raise, so native code gets one callback for all three and must query isLogin to tell them
     * apart.
     */
    public static void destroySession()
    {
        stateHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                NicoNico.destroySession();
                nativeNiconicoDidFinishAuthenticate();
            }
        });
    }

    /**
     * The switch runs inside the Runnable on the handler's looper. Only 1 selects Release; 0 and
     * any other value, such as 2 or -1, select Debug.
     */
    public static void setConfigurationMode(final int type)
    {
        stateHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                switch (type)
                {
                  case 1:
                    NicoNico.getSharedInstance().setConfigurationMode(NicoNico.ConfigurationMode.Release);
                    break;
                  default:
                    NicoNico.getSharedInstance().setConfigurationMode(NicoNico.ConfigurationMode.Debug);
                    break;
                }
            }
        });
    }

    /**
     * Makes no SDK call; it only posts nativeNiconicoDidFinishAuthenticate to the handler, so
     * native code receives the callback later on the handler's looper.
     */
    public static void authenticateWithCompletionHandler()
    {
        stateHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                nativeNiconicoDidFinishAuthenticate();
            }
        });
    }
    
    /**
     * Bodies come from native code through JNI; this class calls them on the thread of the SDK
     * callback or posted Runnable that triggers each one.
     */
    public static native void nativeNiconicoDidCheckSpeakerAvailability(boolean isSuccessful, int errorCode, String errorDomain, String errorDetails);
    public static native void nativeNiconicoDidFailPostingBroadcasterComment(int errorCode, String errorDomain, String errorDetails);
    public static native void nativeNiconicoDidPostBroadcasterComment();
    public static native void nativeNiconicoDidReceiveBroadcasterComment(int vpos, String userId, int type, long whenPost);
    public static native void nativeNiconicoDidReceiveComment(int vpos, int rank, int number, int roleType, String text, int type, boolean is184);
    public static native void nativeNiconicoDidFinishAuthenticate();
    public static native void nativeNiconicoDidFinishPublishing();
    public static native void nativeNiconicoDidHideChildView();
    public static native void nativeNiconicoDidHideView();
    public static native void nativeNiconicoDidPausePublishing();
    public static native void nativeNiconicoDidResumePublishing();
    public static native void nativeNiconicoDidSetSpeakerEnabled();
    public static native void nativeNiconicoDidShowChildView();
    public static native void nativeNiconicoDidShowView();
    public static native void nativeNiconicoDidStartPublishing();
    public static native void nativeNiconicoDidUpdateElapsedTime(long elapsedTime, long remainingTime);
    public static native void nativeNiconicoDidUpdateProgramStatistics();
    public static native void nativeNiconicoProgramEndPrenotice();
    public static native void nativeNiconicoWillHideChildView();
    public static native void nativeNiconicoWillHideView();
    public static native void nativeNiconicoWillShowChildView();
    public static native void nativeNiconicoWillShowView();
    public static native void nativeNiconicoDidFailWithError(int errorCode, String errorDomain, String errorDetails);
    public static native void nativeNiconicoDidBeginWaitingForPublishing();
    public static native void nativeNiconicoDidReceiveBackStagePassComment(int vpos, String userId, String nickname, int number, int type);
    public static native void nativeNiconicoDidReceiveBackStagePassCommentWhileDisconnected(int vpos, String userId, String nickname, int number, int type);
    public static native void nativeNiconicoDidReceiveBroadcasterCommentWhileDisconnected(int vpos, String userId, int type);
    public static native void nativeNiconicoReadyForPublishing();
    public static native void nativeNiconicoDidReceiveCommentWhileDisconnected(int vpos, int rank, int number, int roleType, String text, int type, boolean is184);
    
    /**
     * Receives a composition layout flattened into ints and booleans, with each rect sent as left,
     * top, width and height.
     */
    public static native void nativeGetNicoSolveRenCompositionLayoutCallback(
        int width, int height,
        int cIleft, int cItop, int cIwidth, int cIheight,
        int cPleft, int cPtop, int cPwidth, int cPheight,
        int textureID, boolean isPortrait, boolean enableBackgroundImageAnimation, boolean flipY
    );
    
    /**
     * Returns nothing to Java; the layout reaches native code only through
     * nativeGetNicoSolveRenCompositionLayoutCallback, and without a publisher no callback fires at
     * all.
     */
    public static void publisher_getVideoCompositionLayout()
    {
        if (statePublisher == null) return;
        NicoSolveRenCompositionLayout result = statePublisher.getVideoCompositionLayout();
        Point size = result.getRecordingBufferSize();
        int width = size.x;
        int height = size.y;
        Rect cI = result.getCaptureImageRect();
        int cIleft = cI.left;
        int cItop = cI.top;
        int cIwidth = cI.width();
        int cIheight = cI.height();
        Rect cP = result.getCameraPreviewRect();
        int cPleft = cP.left;
        int cPtop = cP.top;
        int cPwidth = cP.width();
        int cPheight = cP.height();
        int textureId = result.getBackgroundImageTexture();
        // Only PortraitCenter counts as portrait. The setter chooses between PortraitCenter and
        // LandscapeTopLeft, so a layout set with isPortrait false reads back as false.
        boolean isPortrait = result.getLayoutPattern() == NicoSolveRenCompositionLayoutPattern.PortraitCenter;
        boolean flipY = result.getFlipY();
        boolean enableBackgroundImageAnimation = result.getEnableBackgroundImageAnimation();
        nativeGetNicoSolveRenCompositionLayoutCallback(
            width, height,
            cIleft, cItop, cIwidth, cIheight,
            cPleft, cPtop, cPwidth, cPheight,
            textureId, isPortrait,
            enableBackgroundImageAnimation, flipY
        );
    }

    /**
     * Builds a new layout from the pattern and texture on each call and hands it to the publisher.
     * Capture and preview rects are not supplied here, so they are whatever the
     * NicoSolveRenCompositionLayout constructor produces.
     */
    public static void publisher_setVideoCompositionLayout(
        int textureID,
        boolean isPortrait,
        boolean enableBackgroundImageAnimation,
        boolean flipY
    )
    {
        if (statePublisher == null) return;
        NicoSolveRenCompositionLayoutPattern p = isPortrait ? NicoSolveRenCompositionLayoutPattern.PortraitCenter : NicoSolveRenCompositionLayoutPattern.LandscapeTopLeft;
        NicoSolveRenCompositionLayout nicoSolveRenCompositionLayout = new NicoSolveRenCompositionLayout(p, textureID);
        nicoSolveRenCompositionLayout.setEnableBackgroundImageAnimation(enableBackgroundImageAnimation);
        nicoSolveRenCompositionLayout.setFlipY(flipY);
        statePublisher.setVideoCompositionLayout(nicoSolveRenCompositionLayout);
    }
    
}
