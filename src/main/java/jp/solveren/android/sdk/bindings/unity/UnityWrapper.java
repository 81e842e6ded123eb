/*
 * Bridges a Unity game to the SDK exposed through NicoNico: a lazily created singleton that Unity
 * code calls into, and that calls back into Unity by reflection on com.unity3d.player.UnityPlayer
 * (UnitySendMessage, pause, resume). initNicoNicoSdk must run first. It stores the Activity, sets
 * up the SDK, picks an audio client, measures the rendering SurfaceView and creates the camera,
 * speaker and renderer-hook objects. The inner CameraWrapper and PublishWrapper share the outer
 * screenWidth/screenHeight (Unity's size) and surfaceWidth/surfaceHeight (the real SurfaceView
 * size). Their getters scale surface values into Unity space and their setters scale the other
 * way, so every conversion reads the latest sizes set by onScreenSizeChange.
 */
package jp.solveren.android.sdk.bindings.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.solveren.android.sdk.NicoNico;
import jp.solveren.android.sdk.NicoNicoCamera;
import jp.solveren.android.sdk.NicoNicoFeatures;
import jp.solveren.android.sdk.NicoNicoPublisher;
import jp.solveren.android.sdk.NicoNicoSpeaker;
import jp.solveren.android.sdk.NicoNicoUser;
import jp.solveren.android.sdk.NicoSolveRenCompositionLayout;
import jp.solveren.android.sdk.NicoSolveRenCompositionLayoutPattern;
import jp.solveren.android.sdk.bindings.unity.JSONConverter.NicoNicoUserJSONConverter;
import jp.solveren.android.sdk.infrastructure.Bootstrap;
import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.NativeUtil;
import jp.solveren.android.sdk.infrastructure.audio.AudioSystem;

/**
 * The singleton keeps the Activity passed to initNicoNicoSdk for as long as sharedInstance exists,
 * which is the static reference this suppression covers.
 */
@SuppressLint("StaticFieldLeak")
public class UnityWrapper {
    /**
     * Monitor used only by getSharedInstance to create sharedInstance at most once.
     */
    private static final Object lock = new Object();
    private static UnityWrapper sharedInstance;

    /**
     * Package-visible so the callback classes built with this wrapper can log under the same tag.
     */
    final static String logTag = UnityWrapper.class.getSimpleName();
    private Activity activity;
    /**
     * Found by reflection in initNicoNicoSdk and stays null if no matching field exists;
     * pauseUnity and resumeUnity invoke their methods on it.
     */
    Object unityPlayer;
    Method pauseMethod;
    Method resumeMethod;
    /**
     * Size Unity reports for its screen. Setters divide by these values and getters multiply by
     * them.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Size of the largest SurfaceView found by getSurfaceView, or the Unity size when none is
     * found. Getters divide by these values and setters multiply by them.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private CameraWrapper cameraWrapper;
    private SpeakerWrapper speakerWrapper;
    PublishWrapper publishWrapper;
    private UnityRendererHooks rendererHooks;
    /**
     * Size stored by onScreenSizeChangeOutsideGLThread and applied later by
     * onScreenSizeChangeResultApply. These values and the pending flag are read and written only
     * while screenSizeLock is held.
     */
    private int pendingScreenWidth;
    private int pendingScreenHeight;
    private boolean screenSizeChangePending = false;
    private Object screenSizeLock = new Object();
    /**
     * At most one of the two audio clients is created, depending on the sampleRate and sampleSize
     * passed to initNicoNicoSdk.
     */
    private AudioListenerClient audioListenerClient;
    private FMODAudioClient fmodAudioClient;

    private Method sendMessageMethod;

    /**
     * Looks up the three UnityPlayer methods once. If the class or a method is missing, the error
     * is logged and the Method fields stay null, so sendUnityMessage silently does nothing and
     * pauseUnity/resumeUnity log a caught exception.
     */
    private UnityWrapper() {
        try {
            final Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            sendMessageMethod = unityPlayerClass.getDeclaredMethod("UnitySendMessage", String.class,
                    String.class, String.class);
            pauseMethod = unityPlayerClass.getDeclaredMethod("pause");
            resumeMethod = unityPlayerClass.getDeclaredMethod("resume");
        } catch (Exception e) {
            Logger.e(logTag, "Failed to get UnityPlayer : " + e.getLocalizedMessage());
        }
    }

    public void authenticate() {
        // Completion is handled asynchronously by AuthenticateCallback, which is given this
        // wrapper so it can report back.
        NicoNico.getSharedInstance().authenticateWithCompletionHandler(new AuthenticateCallback(this));
    }

    public CameraWrapper getCameraWrapper() {
        return cameraWrapper;
    }

    public SpeakerWrapper getSpeakerWrapper() {
        return speakerWrapper;
    }

    /**
     * Returns the current user encoded as a JSON string, or null when the SDK has no current user,
     * so callers must handle null.
     */
    public String getCurrentUser() {
        final NicoNicoUser user = NicoNico.getSharedInstance().getCurrentUser();
        if (user != null) {
            final NicoNicoUserJSONConverter converter = new NicoNicoUserJSONConverter();
            return converter.encodeObject(user).toString();
        }
        return null;
    }

    public int getFramesPerSecond() {
        return 0;
    }

    /**
     * Returns 0 when no listener-based audio client was created, which is the case in FMOD mode or
     * when the sample parameters were invalid.
     */
    public int getNumberOfRequiredAudioSamples(float deltaTime) {
        int count = 0;
        if (audioListenerClient != null) {
            count = audioListenerClient.getNumberOfRequiredAudioSamples(deltaTime);
        }
        return count;
    }

    public PublishWrapper getPublishWrapper() {
        return publishWrapper;
    }

    /**
     * Breadth-first search from the content view for the SurfaceView with the largest width times
     * height. The comparison is strict, so among equal areas the first one reached wins. Returns
     * null before initNicoNicoSdk stores an Activity, or when every SurfaceView has zero area, for
     * example before layout.
     */
    public SurfaceView getSurfaceView() {
        if (activity == null) {
            return null;
        }

        Queue<View> searchQueue = new ArrayDeque<View>();

        SurfaceView targetView = null;
        int targetSize = 0;

        final View decoView = activity.getWindow().getDecorView();
        searchQueue.add(decoView.findViewById(android.R.id.content));
        while (searchQueue.size() > 0) {
            View view = searchQueue.poll();
            if (view instanceof SurfaceView && view.getWidth() * view.getHeight() > targetSize) {
                targetView = (SurfaceView) view;
                targetSize = view.getWidth() * view.getHeight();
            }
            if (view instanceof ViewGroup) {
                ViewGroup p = (ViewGroup) view;
                for (int i = 0; i < p.getChildCount(); i++) {
                    searchQueue.add(p.getChildAt(i));
                }
            }
        }

        return targetView;
    }

    public String getVersion() {
        // The result of getSharedInstance is discarded; only the static version string is
        // returned.
        NicoNico.getSharedInstance();
        return NicoNico.getVersion();
    }

    /**
     * The order of steps matters. The activity is stored before SDK initialization, the
     * UnityPlayer field is looked up before the native library loads, and the surface is measured
     * before the renderer hooks are given both sizes. If reflection throws, the method returns
     * early, leaving cameraWrapper, speakerWrapper and rendererHooks null.
     */
    public void initNicoNicoSdk(Activity activity,
                                    String applicationKey,
                                    String applicationSecret,
                                    NicoNico.ConfigurationMode configurationMode,
                                    String initialParameter,
                                    String version,
                                    int width,
                                    int height,
                                    int sampleRate,
                                    int sampleSize) {
        Bootstrap.initialize();
        Logger.i(logTag, "Initialize niconico");
        // initialParameter is turned into the feature set handed to NicoNico.initialize on the
        // next lines.
        final NicoNicoFeatures features = UnityNicoNicoFeatures.createFeatures(initialParameter);
        this.activity = activity;
        NicoNico.initialize(activity, applicationKey, applicationSecret, features);

        NicoNico nicoNico = NicoNico.getSharedInstance();
        nicoNico.setConfigurationMode(configurationMode);
        nicoNico.setEventListener(new SdkEventListener(this));

        // UnityPlayerのアタッチ
        try {
            Field unityPlayerField = null;
            Class<? extends Activity> activityClass = activity.getClass();
            Logger.d(logTag, "ActivityClass Name = " + activityClass.getName());

            // getDeclaredFields lists only fields declared on the runtime Activity class itself,
            // not inherited ones. The first field typed as UnityPlayer is used.
            Field[] fields = activityClass.getDeclaredFields();
            for (final Field field : fields) {
                if (field.getType().getName().equals("com.unity3d.player.UnityPlayer")) {
                    unityPlayerField = field;
                    break;
                }
            }

            if ( unityPlayerField != null ) {
                unityPlayerField.setAccessible(true);
                unityPlayer = unityPlayerField.get(activity);
                if ( unityPlayer != null ) {
                    Logger.d(logTag, "success get unityplayer");
                } else {
                    Logger.d(logTag, "failed get unityplayer");
                }
            } else {
                Logger.d(logTag,"failed get UnityPlayer Field");
            }
        } catch (Exception e) {
            Logger.d(logTag,"failed get unityplayer : " + e.getLocalizedMessage());
            // Returning here skips native loading, audio setup and the camera, speaker and
            // renderer wrappers; the null checks in onEndDraw and onPause allow for this.
            return;
        }

        NativeUtil.load();

        // NicoNicoCamera/Speakerのbind
        cameraWrapper = new CameraWrapper(nicoNico.getCamera());
        // Both 0 selects the FMOD client. Both positive selects the listener client fed through
        // onUpdateAudioData. Any other mix, such as 44100 and 0 or a negative value, creates
        // neither, so getNumberOfRequiredAudioSamples returns 0.
        if ( sampleRate == 0 && sampleSize == 0 ) {
            fmodAudioClient = AudioSystem.createFMODAudioClient();
            fmodAudioClient.setup();
        } else {
            if (sampleRate > 0 && sampleSize > 0) {
                audioListenerClient = AudioSystem.createAudioListenerClient();
                audioListenerClient.setup(sampleRate, sampleSize);
            }
        }


        this.screenWidth = width;
        this.screenHeight = height;
        // Example: Unity reports 720x1280 while the largest SurfaceView is 1080x1920. The wrappers
        // then scale by 1080/720 = 1.5 between the two spaces. Without a SurfaceView both sizes
        // match and the scale is 1.
        SurfaceView surfaceView = getSurfaceView();
        if (surfaceView != null) {
            surfaceWidth = surfaceView.getWidth();
            surfaceHeight = surfaceView.getHeight();
        } else {
            surfaceWidth = width;
            surfaceHeight = height;
        }

        speakerWrapper = new SpeakerWrapper(nicoNico.getSpeaker());
        // version must parse as a float; otherwise Float.parseFloat throws NumberFormatException
        // out of this method after the other wrappers were already assigned.
        rendererHooks = new UnityRendererHooks(activity,
                Float.parseFloat(version),
                screenWidth, screenHeight,
                surfaceWidth, surfaceHeight);
        rendererHooks.setup();
    }

    public boolean isChildViewVisible() {
        return NicoNico.getSharedInstance().isChildViewVisible();
    }

    public boolean isViewVisible() {
        return NicoNico.getSharedInstance().isViewVisible();
    }

    /**
     * Does nothing until initNicoNicoSdk has created the renderer hooks.
     */
    public void onEndDraw() {
        if (rendererHooks != null)
            rendererHooks.onEndDraw();
    }

    /**
     * The renderer hooks are paused before the audio system is told the app is going to the
     * background.
     */
    public void onPause() {
        if (rendererHooks != null)
            rendererHooks.onPause();
        AudioSystem.onEnterBackground();
    }

    public void onResume() {
        AudioSystem.onEnterForeground();
    }

    /**
     * Re-measures the surface on every call. If either axis already matches the surface, both
     * Unity dimensions are replaced by the surface size so the scale becomes 1. Example: Unity
     * 1080x1920 with surface 1080x1800 becomes 1080x1800. Unity 720x1280 with surface 1080x1920
     * matches neither axis and is kept as is.
     */
    public void onScreenSizeChange(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        SurfaceView surfaceView = getSurfaceView();
        if (surfaceView != null) {
            surfaceWidth = surfaceView.getWidth();
            surfaceHeight = surfaceView.getHeight();
        } else {
            surfaceWidth = width;
            surfaceHeight = height;
        }

        if (screenWidth == surfaceWidth || screenHeight == surfaceHeight) {
            width = surfaceWidth;
            screenWidth = width;
            height = surfaceHeight;
            screenHeight = height;
        }

        if (rendererHooks != null)
            rendererHooks.onScreenSizeChange(width, height, surfaceWidth, surfaceHeight);
    }

    /**
     * Only records the request. Several calls before the next apply leave just the last size, and
     * nothing is measured until onScreenSizeChangeResultApply runs.
     */
    public void onScreenSizeChangeOutsideGLThread(int width, int height) {
        synchronized(screenSizeLock) {
            screenSizeChangePending = true;
            pendingScreenWidth = width;
            pendingScreenHeight = height;
        }
    }

    /**
     * Runs onScreenSizeChange, including the view search and renderer-hook update, while holding
     * screenSizeLock. A concurrent recording call therefore waits and cannot be lost or applied
     * twice.
     */
    public void onScreenSizeChangeResultApply() {
        synchronized(screenSizeLock) {
            if ( screenSizeChangePending ) {
                screenSizeChangePending = false;
                onScreenSizeChange(pendingScreenWidth, pendingScreenHeight);
            }
        }
    }

    /**
     * Ignored unless the listener-based audio client was created in initNicoNicoSdk.
     */
    public void onUpdateAudioData(float[] audioData, float[] microphoneData) {
        if (audioListenerClient != null) {
            audioListenerClient.onUpdateAudioData(audioData, microphoneData);
        }
    }

    public void setFramesPerSecond(int framesPerSecond) {
        return;
    }

    /**
     * Expects an object such as
     * {"pickupContents":["a"],"title":"t","description":"d","uneditableTags":[]}. Every key is
     * required: a missing key, a wrong type or bad JSON raises JSONException, which is logged and
     * turned into false.
     */
    public boolean showPortalView(String json) {
        try {
            final JSONObject jsonObject = new JSONObject(json);

            List<String> pickupContents = new ArrayList<String>();
            final JSONArray pickupContentsArray = jsonObject.getJSONArray("pickupContents");
            for (int i = 0; i < pickupContentsArray.length(); i++) {
                pickupContents.add(pickupContentsArray.getString(i));
            }

            final String title = jsonObject.getString("title");
            final String description = jsonObject.getString("description");

            final List<String> uneditableTags = new ArrayList<String>();
            final JSONArray uneditableTagsArray = jsonObject.getJSONArray("uneditableTags");
            for (int i = 0; i < uneditableTagsArray.length(); i++) {
                uneditableTags.add(uneditableTagsArray.getString(i));
            }

            final NicoNico nicoNico = NicoNico.getSharedInstance();
            return nicoNico.showPortalViewWithPickUpContents(pickupContents, title, description, uneditableTags);
        } catch (JSONException e) {
            Logger.d(logTag, e.getLocalizedMessage());
            return false;
        }
    }

    public boolean showPublishMenu() {
        return NicoNico.getSharedInstance().showPublishMenu();
    }

    /**
     * Same format as showPortalView without pickupContents. Any JSON error is logged and returns
     * false instead of opening the view.
     */
    public boolean showPublishView(final String json) {
        try {
            final JSONObject jsonObject = new JSONObject(json);
            final String title = jsonObject.getString("title");
            final String description = jsonObject.getString("description");

            final List<String> uneditableTags = new ArrayList<String>();
            final JSONArray uneditableTagsArray = jsonObject.getJSONArray("uneditableTags");
            for (int i = 0; i < uneditableTagsArray.length(); i++) {
                uneditableTags.add(uneditableTagsArray.getString(i));
            }
            final NicoNico nicoNico = NicoNico.getSharedInstance();
            return nicoNico.showPublishViewWithTitle(title, description, uneditableTags);
        } catch (JSONException e) {
            Logger.d(logTag, e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Non-static inner class, so each conversion reads the outer wrapper's current screen and
     * surface sizes rather than values captured at construction.
     */
    public class CameraWrapper {
        private NicoNicoCamera camera;

        public CameraWrapper(final NicoNicoCamera camera) {
            this.camera = camera;
        }

        public int getFramesPerSecond() {
            return camera.getFramesPerSecond();
        }

        public float getMicrophoneGain() {
            return camera.getMicrophoneGain();
        }

        public int getPreviewBorderColor() {
            return camera.getPreviewBorderColor();
        }

        public float getPreviewBorderWidth() {
            // Border width, margin and preview width are all scaled by the horizontal ratio.
            // Example: 30 surface pixels with surface width 1080 and Unity width 720 reads as 20.
            return (float) camera.getPreviewBorderWidth() / surfaceWidth * screenWidth;
        }

        public int getPreviewGravity() {
            // Maps the gravity enum to the integers Unity uses: TopLeft 0, TopRight 1, BottomLeft
            // 2, BottomRight 3. Any unmatched value also reads as 0.
            switch (camera.getPreviewGravity()) {
                case TopLeft:
                    return 0;
                case TopRight:
                    return 1;
                case BottomLeft:
                    return 2;
                case BottomRight:
                    return 3;
            }
            return 0;
        }

        public float getPreviewHeight() {
            return (float) camera.getPreviewHeight() / surfaceHeight * screenHeight;
        }

        public float getPreviewMargin() {
            return (float) camera.getPreviewMargin() / surfaceWidth * screenWidth;
        }

        public float getPreviewPositionX() {
            float x = camera.getPreviewPositionX();
            // -Float.MAX_VALUE is passed through unscaled so it keeps the same value on both sides
            // of the bridge.
            if ( x == -Float.MAX_VALUE ) return x;
            return (float) x / surfaceWidth * screenWidth;
        }

        public float getPreviewPositionY() {
            float y = camera.getPreviewPositionY();
            if ( y == -Float.MAX_VALUE ) return y;
            return (float) y / surfaceHeight * screenHeight;
        }

        public float getPreviewWidth() {
            return (float) camera.getPreviewWidth() / surfaceWidth * screenWidth;
        }

        public boolean isAudioOnly() {
            return false;
        }

        public void setAudioOnly(boolean audioOnly) {
            return;
        }

        public boolean isAudioRecordingSupported() {
            return camera.isAudioRecordingSupported();
        }

        public boolean isPreviewVisible() {
            return camera.isPreviewVisible();
        }

        public boolean isRunning() {
            return camera.isRunning();
        }

        public boolean isVideoRecordingSupported() {
            return camera.isVideoRecordingSupported();
        }

        public void setFramesPerSecond(int framesPerSecond) {
            camera.setFramesPerSecond(framesPerSecond);
        }

        public void setMicrophoneGain(float microphoneGain) {
            camera.setMicrophoneGain(microphoneGain);
        }

        public void setPreviewBorderColor(int red, int green, int blue, int alpha) {
            camera.setPreviewBorderColor(red, green, blue, alpha);
        }

        public void setPreviewBorderWidth(float borderWidth) {
            // Inverse of the getter. Example: 20 Unity pixels with Unity width 720 and surface
            // width 1080 is stored as 30.
            camera.setPreviewBorderWidth((float) borderWidth / screenWidth * surfaceWidth);
        }

        /**
         * Integers outside 1 to 3, including negative ones, fall back to TopLeft, matching the
         * getter's 0.
         */
        public void setPreviewGravity(int previewGravity) {
            NicoNicoCamera.OverlapPreviewGravity overlapPreviewGravity;
            switch (previewGravity) {
                case 1:
                    overlapPreviewGravity = NicoNicoCamera.OverlapPreviewGravity.TopRight;
                    break;
                case 2:
                    overlapPreviewGravity = NicoNicoCamera.OverlapPreviewGravity.BottomLeft;
                    break;
                case 3:
                    overlapPreviewGravity = NicoNicoCamera.OverlapPreviewGravity.BottomRight;
                    break;
                default:
                    overlapPreviewGravity = NicoNicoCamera.OverlapPreviewGravity.TopLeft;
            }
            camera.setPreviewGravity(overlapPreviewGravity);
        }

        public void setPreviewHeight(float previewHeight) {
            camera.setPreviewHeight((float) previewHeight / screenHeight * surfaceHeight);
        }

        public void setPreviewMargin(float previewMargin) {
            camera.setPreviewMargin((float) previewMargin / screenWidth * surfaceWidth);
        }

        public void setPreviewPositionX(float previewPositionX) {
            // The -Float.MAX_VALUE value is forwarded unchanged instead of being scaled, so the
            // getter can recognise it and return it as is.
            if (previewPositionX == -Float.MAX_VALUE) {
                camera.setPreviewPositionX(-Float.MAX_VALUE);
            } else {
                camera.setPreviewPositionX((float) previewPositionX / screenWidth * surfaceWidth);
            }
        }

        public void setPreviewPositionY(float previewPositionY) {
            if (previewPositionY == -Float.MAX_VALUE) {
                camera.setPreviewPositionY(-Float.MAX_VALUE);
            } else {
                camera.setPreviewPositionY((float) previewPositionY / screenHeight * surfaceHeight);
            }
        }

        public void setPreviewVisible(boolean previewVisible) {
            camera.setPreviewVisible(previewVisible);
        }

        public void setPreviewWidth(float previewWidth) {
            camera.setPreviewWidth((float) previewWidth / screenWidth * surfaceWidth);
        }
    }

    /**
     * The constructor is private, so only UnityWrapper code can create instances. Like
     * CameraWrapper, it converts between Unity and surface coordinates using the outer wrapper's
     * current sizes.
     */
    public class PublishWrapper {
        private NicoNicoPublisher publisher;

        private PublishWrapper(final NicoNicoPublisher publisher) {
            this.publisher = publisher;
        }

        /**
         * Off 0, CameraOnly 1, MicrophoneOnly 2, Both 3. An unmatched mode reads as 0.
         */
        public int getCameraMode() {
            switch (publisher.getCameraMode()) {
                case Off:
                    return 0;
                case CameraOnly:
                    return 1;
                case MicrophoneOnly:
                    return 2;
                case Both:
                    return 3;
            }
            return 0;
        }

        /**
         * Scales each edge of the Rect returned by the publisher in place and returns that same
         * object. Adding 0.5 before the int cast rounds to nearest for non-negative values.
         * Example: left 100 with surface width 1080 and Unity width 720 gives 66.67 + 0.5, cast to
         * 67.
         */
        public Rect getCommentStageRect() {
            final Rect stage = publisher.getCommentStageRect();
            stage.left = (int) ((float) stage.left / surfaceWidth * screenWidth + 0.5);
            stage.right = (int) ((float) stage.right / surfaceWidth * screenWidth + 0.5);
            stage.top = (int) ((float) stage.top / surfaceHeight * screenHeight + 0.5);
            stage.bottom = (int) ((float) stage.bottom / surfaceHeight * screenHeight + 0.5);
            return stage;
        }

        public float getElapsedTime() {
            // Divides the publisher's value by 1000, e.g. 90500 becomes 90.5. getRemainingTime
            // does the same.
            return publisher.getElapsedTime() / 1000.0f;
        }

        public float getLiveAudioVolume() {
            return publisher.getLiveAudioVolume();
        }

        public float getMicrophoneGain() {
            return publisher.getMicrophoneGain();
        }

        /**
         * Worst 0 to Best 4. An unmatched value reads as 2, the same as QualityMedium.
         */
        public int getQuality() {
            switch (publisher.getQuality()) {
                case QualityWorst:
                    return 0;
                case QualityWorse:
                    return 1;
                case QualityMedium:
                    return 2;
                case QualityBetter:
                    return 3;
                case QualityBest:
                    return 4;
            }
            return 2;
        }

        public float getRemainingTime() {
            return publisher.getRemainingTime() / 1000.0f;
        }

        public boolean isCommentVisible() {
            return publisher.isCommentVisible();
        }

        public boolean isPaused() {
            return publisher.isPaused();
        }

        public boolean isPublishing() {
            return publisher.isPublishing();
        }

        public boolean pausePublishing() {
            return publisher.pausePublishing();
        }

        public void postBroadcasterComment(String message) {
            // The callback receives this wrapper so the posting result can be reported back
            // asynchronously.
            publisher.postBroadcasterCommentText(message, new PostCommentCallback(this));
        }

        /**
         * onScreenSizeChange may replace the Unity size with the surface size when one axis
         * matches, so the ratios used for later conversions can change here.
         */
        public boolean restartPublishing() {
            // サーフェスサイズをUnity側に合わせる
            UnityWrapper.this.onScreenSizeChange(UnityWrapper.this.screenWidth,
                    UnityWrapper.this.screenHeight);
            return publisher.restartPublishing();
        }

        /**
         * Values outside 0 to 3 are ignored and the publisher's mode stays unchanged, unlike
         * setPreviewGravity, which falls back to a default.
         */
        public void setCameraMode(int cameraMode) {
            switch (cameraMode) {
                case 0:
                    publisher.setCameraMode(NicoNicoPublisher.NicoNicoPublisherCameraMode.Off);
                    break;
                case 1:
                    publisher.setCameraMode(NicoNicoPublisher.NicoNicoPublisherCameraMode.CameraOnly);
                    break;
                case 2:
                    publisher.setCameraMode(NicoNicoPublisher.NicoNicoPublisherCameraMode.MicrophoneOnly);
                    break;
                case 3:
                    publisher.setCameraMode(NicoNicoPublisher.NicoNicoPublisherCameraMode.Both);
                    break;
            }
        }

        /**
         * Inverse of getCommentStageRect with the same round-to-nearest step. Example: 67 with
         * Unity width 720 and surface width 1080 gives 100.5 + 0.5, cast to 101, so a round trip
         * can drift by a pixel.
         */
        public void setCommentStageRect(int left, int top, int right, int bottom) {
            left = (int) ((float) left / screenWidth * surfaceWidth + 0.5);
            top = (int) ((float) top / screenHeight * surfaceHeight + 0.5);
            right = (int) ((float) right / screenWidth * surfaceWidth + 0.5);
            bottom = (int) ((float) bottom / screenHeight * surfaceHeight + 0.5);
            publisher.setCommentStageRect(left, top, right, bottom);
        }

        public void setCommentVisible(boolean commentVisible) {
            publisher.setCommentVisible(commentVisible);
        }

        public void setLiveAudioVolume(float liveAudioVolume) {
            publisher.setLiveAudioVolume(liveAudioVolume);
        }

        public void setMicrophoneGain(float microphoneGain) {
            publisher.setMicrophoneGain(microphoneGain);
        }

        /**
         * Integers outside 0 to 4 are ignored and leave the current quality unchanged.
         */
        public void setQuality(int quality) {
            switch (quality) {
                case 0:
                    publisher.setQuality(NicoNicoPublisher.NicoNicoPublisherQuality.QualityWorst);
                    break;
                case 1:
                    publisher.setQuality(NicoNicoPublisher.NicoNicoPublisherQuality.QualityWorse);
                    break;
                case 2:
                    publisher.setQuality(NicoNicoPublisher.NicoNicoPublisherQuality.QualityMedium);
                    break;
                case 3:
                    publisher.setQuality(NicoNicoPublisher.NicoNicoPublisherQuality.QualityBetter);
                    break;
                case 4:
                    publisher.setQuality(NicoNicoPublisher.NicoNicoPublisherQuality.QualityBest);
                    break;
            }
        }

        /**
         * A null layout is passed to the publisher when enabled is false, and the other arguments
         * are then ignored. type 1 selects LandscapeTopLeft; 0 and every other value select
         * PortraitCenter.
         */
        public void setVideoCompositionLayout(boolean enabled, int type, int framePadding,
                                              boolean enabledAnimation, boolean invertY) {
            NicoSolveRenCompositionLayout layout;
            if (!enabled) {
                layout = null;
            } else {
                NicoSolveRenCompositionLayoutPattern layoutType;
                switch (type) {
                    case 0:
                    default:
                        layoutType = NicoSolveRenCompositionLayoutPattern.PortraitCenter;
                        break;
                    case 1:
                        layoutType = NicoSolveRenCompositionLayoutPattern.LandscapeTopLeft;
                        break;
                }
                layout = new NicoSolveRenCompositionLayout(layoutType, framePadding);
                layout.setEnableBackgroundImageAnimation(enabledAnimation);
                layout.setFlipY(invertY);
            }
            publisher.setVideoCompositionLayout(layout);
        }

        /**
         * The size refresh must run before publishing starts so the coordinate ratios match the
         * surface that will be published.
         */
        public boolean startPublishing() {
            // サーフェスサイズをUnity側に合わせる
            UnityWrapper.this.onScreenSizeChange(UnityWrapper.this.screenWidth,
                    UnityWrapper.this.screenHeight);
            return publisher.startPublishing();
        }

        public boolean stopPublishing() {
            return publisher.stopPublishing();
        }
    }

    /**
     * Forwards speech calls to the SDK speaker. checkAvailability and setEnabled report their
     * outcome through callbacks built with this wrapper rather than through a return value.
     */
    public class SpeakerWrapper {
        private final NicoNicoSpeaker speaker;

        public SpeakerWrapper(final NicoNicoSpeaker speaker) {
            this.speaker = speaker;
        }

        public void checkAvailability() {
            speaker.checkAvailability(new SpeakerAvailabilityCallback(this));
        }

        public void clearSpeeches() {
            speaker.clearSpeeches();
        }

        public void forceSpeakWithText(String text) {
            speaker.forceSpeakWithText(text);
        }

        public float getPitch() {
            return speaker.getPitch();
        }

        public float getSpeed() {
            return speaker.getSpeed();
        }

        public float getVolume() {
            return speaker.getVolume();
        }

        public boolean isEnabled() {
            return speaker.isEnabled();
        }

        public void setEnabled(boolean enabled) {
            speaker.setEnabled(enabled, new SpeakerEnabledCallback(this));
        }

        public void setPitch(float pitch) {
            speaker.setPitch(pitch);
        }

        public void setSpeed(float speed) {
            speaker.setSpeed(speed);
        }

        public void setVolume(float volume) {
            speaker.setVolume(volume);
        }

        public void speakWithText(String text) {
            speaker.speakWithText(text);
        }

        public void stop() {
            speaker.stop();
        }
    }

    /**
     * UnitySendMessage is static, so it is invoked with a null receiver. A null message is sent as
     * an empty string. The call is skipped when the constructor could not resolve the method, and
     * failures of the call itself are logged, not thrown.
     */
    final void sendUnityMessage(String targetGameObjectName, String targetFunctionName,
                                String message) {
        if (message == null) message = "";
        if (sendMessageMethod == null) return;
        try {
            sendMessageMethod.invoke(null, targetGameObjectName, targetFunctionName, message);
        } catch (Exception e) {
            Logger.e(logTag, "UnitySendMessage failed : " + e.getLocalizedMessage());
        }
    }

    void sendUnityMessage(String targetGameObjectName, String targetFunctionName) {
        sendUnityMessage(targetGameObjectName, targetFunctionName, "");
    }

    /**
     * If unityPlayer or pauseMethod is null, invoke throws NullPointerException, which the catch
     * logs like any other failure. resumeUnity behaves the same way.
     */
    void pauseUnity() {
        try {
            pauseMethod.invoke(unityPlayer);
        } catch (Exception e) {
            Logger.e(logTag, "failed to pause unity : " + e.getLocalizedMessage());
        }
    }

    void resumeUnity() {
        try {
            resumeMethod.invoke(unityPlayer);
        } catch (Exception e) {
            Logger.e(logTag, "failed to resume unity : " + e.getLocalizedMessage());
        }
    }

    /**
     * The first check avoids taking the lock once the instance exists. The second check, made
     * under the lock, stops two threads that both saw null from creating two instances.
     */
    public static UnityWrapper getSharedInstance() {
        if (sharedInstance == null) {
            synchronized (lock) {
                if (sharedInstance == null) {
                    sharedInstance = new UnityWrapper();
                }
            }
        }

        return sharedInstance;
    }

    public void destroySession() {
        // Forwards to the SDK singleton; the wrappers and audio clients held here are left as they
        // are.
        NicoNico.getSharedInstance().destroySession();
    }
}
