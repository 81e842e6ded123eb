/*
 * Static control point for native screen capture. Most setters update the shared Settings on the
 * calling thread and queue a task on a concurrent command queue; prepareRender drains and runs
 * those tasks before asking the native side to prepare the frame, and captureFrame then collects
 * the rendered frame and hands it to the dispatcher. Camera frames take a separate path through
 * the CaptureCommandQueue the caller passes in. initializeCapture resolves the capture method from
 * the settings and the GL version, starts native capture with the screen size, and reports any
 * failure to the error listener; finish stops and tears down the native side.
 */
package jp.solveren.android.sdk.infrastructure.capture;

import java.util.concurrent.ConcurrentLinkedQueue;

import jp.solveren.android.sdk.core.error.code.ErrorCode;
import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.NativeUtil;
import jp.solveren.android.sdk.infrastructure.camera.FrameFilter;
import jp.solveren.android.sdk.infrastructure.camera.FrameSource;
import jp.solveren.android.sdk.infrastructure.memory.CaptureCommandQueue;
import jp.solveren.android.sdk.infrastructure.opengl.GLUtility;

public class ScreenGrabberService {

    static final String TAG = ScreenGrabberService.class.getSimpleName();

    /**
     * Final and null, so initializeCapture always resolves the method from settings.captureMethod.
     */
    static final CaptureMethod captureMethodOverride = null;

    /**
     * Shared state written by the setters and read by updateNativeParameters, updateLayout and
     * initializeCapture.
     */
    static Settings settings = new Settings();
    /**
     * Null until setScreenSize; while null, prepareRender does nothing and returns 0, and
     * initializeCapture fails.
     */
    static ScreenSize screenSize;
    static CaptureErrorListener errorListener;

    /**
     * Defaults: 20 fps, 512x288 capture size, 160x90 view and thumbnail.
     */
    static final class Settings {
        public CaptureMethod captureMethod = CaptureMethod.DETERMINE_BY_OPEN_GL_ES_VERSION;
        public int frameRate = 20;
        public int captureWidth = 512;
        public int captureHeight = 288;
        public int viewWidth = 160;
        public int viewHeight = 90;
        public int thumbnailWidth = 160;
        public int thumbnailHeight = 90;

        public CaptureConfig config = new CaptureConfig();
        public boolean flipped = false;
        /**
         * Starts at the default capture size; updateLayout replaces it using config, capture size
         * and view size.
         */
        public CaptureLayout layout = new CaptureLayout(512, 288);

        // trim 領域。trim 取得していない場合は 0。
        public int trimX = 0;
        public int trimY = 0;
        public int trimWidth = 0;
        public int trimHeight = 0;
    }

    private static final class ScreenSize {
        public int width;
        public int height;
    }

    /**
     * Receives frames from captureFrame; setErrorListener starts it and releaseCapture stops it.
     */
    private static CaptureDispatcher dispatcher = new CaptureDispatcher();

    /**
     * Concurrent so setters on any thread can add tasks while prepareRender polls them.
     */
    private static ConcurrentLinkedQueue<Runnable> commandQueue =
            new ConcurrentLinkedQueue<Runnable>();

    public static void releaseCapture() {
        // The listener is cleared both here and on the dispatcher before the dispatcher stops.
        errorListener = null;
        dispatcher.setErrorListener((CaptureErrorListener) null);
        dispatcher.stop();
    }

    public static void setScreenSize(int width, int height) {
        // A new object replaces the old one instead of being mutated in place.
        screenSize = new ScreenSize();
        screenSize.width = width;
        screenSize.height = height;
    }

    public static void setPreviewSize(int width, int height, int thumbWidth, int thumbHeight) {
        // The view size is stored but the layout is not rebuilt here; the new size enters the
        // layout only at the next setCaptureConfig or setCaptureOffset.
        settings.viewWidth = width;
        settings.viewHeight = height;
        settings.thumbnailWidth = thumbWidth;
        settings.thumbnailHeight = thumbHeight;
        commandQueue.add(new UpdateCaptureSizeTask());
    }

    // 現在の設定をネイティブ側に反映する。
    static void updateNativeParameters(Settings settings) {
        // The game screen and camera preview rectangles come from the current layout, so
        // updateLayout must have run for new sizes to reach the native side.
        native_updateCaptureParameters(settings.frameRate, settings.captureWidth, settings.captureHeight,
                settings.viewWidth, settings.viewHeight, settings.thumbnailWidth, settings.thumbnailHeight,
                settings.layout.getGameScreenRect().left, settings.layout.getGameScreenRect().top,
                settings.layout.getGameScreenRect().width(), settings.layout.getGameScreenRect().height(),
                settings.layout.getCameraPreviewRect().left, settings.layout.getCameraPreviewRect().top,
                settings.layout.getCameraPreviewRect().width(), settings.layout.getCameraPreviewRect().height(),
                settings.config.getBackground(), settings.config.isTrimming(), settings.flipped,
                settings.config.isFlippingVertical(), settings.config.isRotationEnabled());
        // The trim region follows as a separate native call, all zeros when no trim was set.
        native_updateCaptureTrimParameters(settings.trimX, settings.trimY, settings.trimWidth, settings.trimHeight);
    }

    public static void setCaptureCallback(CaptureCallback callback) {
        // Takes effect only when prepareRender next drains the queue.
        commandQueue.add(new CaptureFrameTask(callback));
    }

    public static void setCaptureMethod(CaptureMethod methodName) {
        // Read only by initializeCapture, so a change after initialization matters only if that
        // runs again.
        settings.captureMethod = methodName;
    }

    public static void setErrorListener(CaptureErrorListener errorListener) {
        // Setting a listener also starts the dispatcher.
        ScreenGrabberService.errorListener = errorListener;
        dispatcher.setErrorListener(errorListener);
        dispatcher.start();
    }

    public static void setCaptureConfig(CaptureConfig config) {
        // The layout is rebuilt before the task is queued, so the task sees the new layout when it
        // runs.
        settings.config = new CaptureConfig(config);
        updateLayout();
        commandQueue.add(new UpdateCaptureConfigTask());
    }

    public static void setCameraFrameWithPosition(boolean requestThreadSafety,
                                                  int rotation,
                                                  int flags,
                                                  CaptureCommandQueue commandQueue,
                                                  FrameSource frameSource,
                                                  float leftRatio, float topRatio,
                                                  float widthRatio, float heightRatio,
                                                  float frameAspectRatio,
                                                  int left, int top,
                                                  int width, int height) {
        // The commandQueue parameter shadows the static field, so camera tasks go to the caller's
        // queue, not the one prepareRender drains.
        commandQueue.enqueue(new SetCameraFrameWithPositionTask(requestThreadSafety, rotation, flags, frameSource,
                leftRatio, topRatio, widthRatio, heightRatio, frameAspectRatio, left, top, width, height));
    }

    public static void setCameraFrame(boolean requestThreadSafety,
                                                  int rotation,
                                                  int flags,
                                                  CaptureCommandQueue commandQueue,
                                                  FrameSource frameSource,
                                      FrameFilter frameFilter,
                                      float leftRatio, float topRatio,
                                      float widthRatio, float heightRatio,
                                      int left, int top,
                                      int width, int height) {
        // Same routing as setCameraFrameWithPosition, with a frame filter and no frame aspect
        // ratio.
        commandQueue.enqueue(new SetCameraFrameTask(requestThreadSafety, rotation, flags, frameSource, frameFilter,
                leftRatio, topRatio, widthRatio, heightRatio, left, top, width, height));
    }

    public static CaptureConfig getConfig() {
        // Returns a new CaptureConfig rather than the stored instance.
        return new CaptureConfig(settings.config);
    }

    public static void setCaptureOffset(int captureOffsetX, int captureOffsetY) {
        // The two arguments are stored as captureWidth and captureHeight, which feed updateLayout
        // and the native parameters.
        settings.captureWidth = captureOffsetX;
        settings.captureHeight = captureOffsetY;
        updateLayout();
        commandQueue.add(new UpdateCaptureOffsetTask());
    }

    private static void updateLayout() {
        settings.layout = new CaptureLayout(settings.config, settings.captureWidth, settings.captureHeight,
                settings.viewWidth, settings.viewHeight);
    }

    public static CaptureLayout getLayout() {
        // Hands out a new CaptureLayout built from the stored one rather than the stored instance.
        return new CaptureLayout(settings.layout);
    }

    public static boolean isStandardAspectRatio() {
        // A trimming config always counts as non-standard.
        if (settings.config.isTrimming()) {
            return false;
        }

        int width;
        int height;
        // The trim size wins when both trim sides are positive; otherwise the view size is used.
        if (settings.trimWidth > 0 && settings.trimHeight > 0) {
            width = settings.trimWidth;
            height = settings.trimHeight;
        } else {
            width = settings.viewWidth;
            height = settings.viewHeight;
        }

        // True when width/height is at most 4:3, tested without division: 160x90 gives 480 > 360,
        // so false, and 640x480 gives 1920 <= 1920, so true.
        return width * 3 <= height * 4;
    }

    public static void resetCapture() {
        commandQueue.add(new ResetCaptureTask());
    }

    public static int prepareRender() {
        if (screenSize != null) {
            NativeUtil.load();

            // 描画前のコマンドを処理。
            while (true) {
                // Tasks run on this thread in the order they were queued, before
                // native_beforeRender sees their effect.
                final Runnable command = commandQueue.poll();
                if (command == null) {
                    break;
                }
                command.run();
            }

            // Returns the native result; 0 comes back only when no screen size has been set.
            return native_beforeRender();
        }
        return 0;
    }

    public static void captureFrame() {
        NativeUtil.load();
        // A fresh frame object per call, filled by the native side; it reaches the dispatcher only
        // when native_afterRender returns true.
        final CapturedFrame capturedFrame = new CapturedFrame();
        if (native_afterRender(capturedFrame)) {
            dispatcher.dispatch(capturedFrame);
        }
    }

    public static void finish() {
        NativeUtil.load();
        // The native capture is stopped before it is finalized.
        native_stop();
        native_finalize();
    }

    public static void requestStop() {
        // Queued like the setters, so the stop runs at the next prepareRender.
        commandQueue.add(new StopCaptureTask());
    }

    // 画面サイズとキャプチャ方式からネイティブのキャプチャを初期化する。失敗時はエラーリスナーに通知する。
    static boolean initializeCapture() {
        // The default error code, replaced only when the capture method cannot be resolved.
        ErrorCode errorCode = ErrorCode.INTERNAL_VIDEO_CAPTURE_INITIALIZATION_FAILURE;
        ScreenSize size = ScreenGrabberService.screenSize;
        boolean initialized = false;
        if (size == null) {
            Logger.postReleaseError(TAG + ": screenSize is null");
        } else {
            String glVersion = GLUtility.getVersion();
            CaptureMethod method;
            if (captureMethodOverride != null) {
                method = captureMethodOverride;
            } else {
                // A null setting falls back to DETERMINE_BY_OPEN_GL_ES_VERSION; resolve gets the
                // GL version and can return null, which is reported as unsupported.
                method = (settings.captureMethod == null ? CaptureMethod.DETERMINE_BY_OPEN_GL_ES_VERSION
                        : settings.captureMethod).resolve(glVersion);
            }
            if (method == null) {
                errorCode = ErrorCode.INTERNAL_VIDEO_CAPTURE_UNSUPPORTED_CAPTURE_METHOD;
            } else {
                Logger.d(TAG, "using CaptureMethod." + method.name());
                initialized = native_initialize(ScreenGrabberService.screenSize.width,
                        ScreenGrabberService.screenSize.height, method.toNativeValue());
            }
        }
        // Each failure path (no screen size, no method, native false) is reported once, if a
        // listener is set.
        if (!initialized && errorListener != null) {
            errorListener.onError(errorCode);
        }
        return initialized;
    }

    private native static boolean native_afterRender(CapturedFrame capturedFrame);

    private native static int native_beforeRender();

    static native boolean native_initialize(int captureWidth, int captureHeight, int captureMethod);

    private native static void native_finalize();

    static native void native_setCameraFrame(boolean requestThreadSafety, int rotation,
                                            int flags,
                                            byte[] frameData,
                                            int frameWidth,
                                            int frameHeight,
                                            float leftRatio, float topRatio,
                                            float widthRatio, float heightRatio,
                                            int left, int top, int width, int height);

    static native void native_setCameraFrameWithPosition(boolean requestThreadSafety, int rotation,
                                                        int flags,
                                                        byte[] frameData,
                                                        int frameDataSize,
                                                        float leftRatio, float topRatio,
                                                        float widthRatio, float heightRatio,
                                                        float frameAspectRatio,
                                                        int left, int top, int width, int height);

    static native void native_start();

    static native void native_stop();

    static native void native_updateCaptureParameters(int frameRate,
                                                     int captureWidth,
                                                     int captureHeight,
                                                     int viewWidth,
                                                     int viewHeight,
                                                     int thumbnailWidth,
                                                     int thumbnailHeight,
                                                     int gameScreenX,
                                                     int gameScreenY,
                                                     int gameScreenWidth,
                                                     int gameScreenHeight,
                                                     int cameraPreviewX,
                                                     int cameraPreviewY,
                                                     int cameraPreviewWidth,
                                                     int cameraPreviewHeight,
                                                     int background,
                                                     boolean trimming,
                                                     boolean flippingH,
                                                     boolean flippingV,
                                                     boolean rotation);

    static native void native_updateCaptureTrimParameters(int trimX, int trimY, int trimWidth, int trimHeight);

    static native void native_startCameraPreviewRendering(int cameraPreviewPos);

    static native void native_stopCameraPreviewRendering();

}
