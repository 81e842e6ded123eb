/*
 * Connects the engine's render loop to screen capture and frame sync. setup installs a native hook
 * chosen by engine version and sets hooksInstalled. The next onAfterSwapBuffers or onEndDraw then
 * calls initGlState, which reports the GPU, configures capture sizes and clears the flag. While
 * the flag is clear, each frame is captured and counted, either before the swap in
 * onBeforeSwapBuffers or at the end of drawing in onEndDraw.
 */
package jp.solveren.android.sdk.bindings.unity;

import android.app.Activity;
import android.opengl.GLES20;

import jp.solveren.android.sdk.internal.DeviceInfoReporter;
import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.render.RenderFrameSync;
import jp.solveren.android.sdk.infrastructure.capture.ScreenGrabberService;
import jp.solveren.android.sdk.infrastructure.opengl.GLUtility;

public class UnityRendererHooks {

    private static final String tag = UnityRendererHooks.class.getCanonicalName();

    private Activity activity;

    /**
     * Set by setup and cleared by initGlState, so GL initialisation runs once per setup call.
     */
    private boolean hooksInstalled;

    private float unityVersion;
    private int screenWidth;
    private int screenHeight;
    private int renderWidth;
    private int renderHeight;

    public UnityRendererHooks(Activity activity, float unityVersion,
                              int screenWidth, int screenHeight, int renderWidth, int renderHeight) {

        this.activity = activity;
        this.unityVersion = unityVersion;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.renderWidth = renderWidth;
        this.renderHeight = renderHeight;

        Logger.d(tag, "Unity Version = " + unityVersion);

        Logger.d(tag, "Screen width = " + screenWidth + ", height = " + screenHeight);
    }

    private void initGlState() {

        // This relies on a current GL context, so it is reached only from the frame callbacks.
        String glesRendererName = GLES20.glGetString(GLES20.GL_RENDERER);
        Logger.d(tag, "Current device GPU name = " + glesRendererName);
        final float glesVer = GLUtility.getGlVersion();
        DeviceInfoReporter.report(glesRendererName, glesVer);

        ScreenGrabberService.setPreviewSize(renderWidth, renderHeight, screenWidth, screenHeight);
        RenderFrameSync.initialize(screenWidth, screenHeight);

        hooksInstalled = false;
    }

    public void onBeforeSwapBuffers() {

        if (!hooksInstalled) {
            // Skipped until initGlState has run after setup, so no frame is captured before
            // capture sizes are configured.
            ScreenGrabberService.captureFrame();
            RenderFrameSync.onFrame();
        }
    }

    public int onAfterSwapBuffers() {

        if (hooksInstalled) {
            initGlState();
        }

        return ScreenGrabberService.prepareRender();
    }

    public void onPause() {

        Logger.d(tag, "Unity Renderer Hook Paused");

        ScreenGrabberService.finish();
    }

    public void onEndDraw() {

        // Without an activity, the frame is neither initialised nor captured.
        if (activity == null) {
            return;
        }

        if (hooksInstalled) {
            initGlState();
        }

        ScreenGrabberService.prepareRender();
        ScreenGrabberService.captureFrame();
        RenderFrameSync.onFrame();
    }

    private native boolean native_setupGLHook();

    private native boolean native_setupNativePlugin();

    private native boolean native_terminate();

    public void setup() {

        // Versions below 5.0 use the render function hook and 5.0 or later use the native plugin,
        // so 4.6 hooks GL and 5.3 uses the plugin. Both return values are ignored, and
        // hooksInstalled is set either way.
        if (unityVersion < 5.0f) {
            Logger.d(tag, "Unity Render Function Hook");
            native_setupGLHook();
        } else {
            Logger.d(tag, "Unity Render Camera Hook");
            native_setupNativePlugin();
        }

        hooksInstalled = true;
    }

    public void onScreenSizeChange(int screenWidth, int screenHeight,
                                   int renderWidth, int renderHeight) {

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.renderWidth = renderWidth;
        this.renderHeight = renderHeight;

        ScreenGrabberService.setPreviewSize(renderWidth, renderHeight, screenWidth, screenHeight);
        // Unlike initGlState, which gives RenderFrameSync only the screen size, this passes both
        // render and screen sizes.
        RenderFrameSync.resize(renderWidth, renderHeight, screenWidth, screenHeight);
    }

    public void terminate() {

        native_terminate();
    }
}
