/*
 * Holds the camera, microphone and preview settings, with defaults of 30 frames per second, gain
 * 1.0, and a 160 by 120 preview that has a 2.0-wide white border and sits 8.0 from the top-left
 * corner. The setters store values as given, with no range checks. isRunning combines the flag set
 * by start and cleared by stop with whether the device reports a camera; NicoNico.hideView calls
 * stop when the screen closes.
 */
package jp.solveren.android.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;

import jp.solveren.android.sdk.infrastructure.audio.AudioSystem;

/**
 * このクラスは、配信に使うカメラとマイク、ゲーム画面に重ねるカメラプレビューの設定を表します。
 */
public class NicoNicoCamera {

    /**
     * このenumは、カメラプレビューを重ねる画面の隅を列挙します。
     */
    public enum OverlapPreviewGravity {
        TopLeft,
        TopRight,
        BottomLeft,
        BottomRight
    }

    private final Context context;
    private int framesPerSecond = 30;
    private float microphoneGain = 1.0f;
    private int previewBorderColor = Color.WHITE;
    private float previewBorderWidth = 2.0f;
    private OverlapPreviewGravity previewGravity = OverlapPreviewGravity.TopLeft;
    private float previewWidth = 160.0f;
    private float previewHeight = 120.0f;
    private float previewMargin = 8.0f;
    // -Float.MAX_VALUE: no position given, the preview follows its gravity.
    private float previewPositionX = -Float.MAX_VALUE;
    /**
     * The same sentinel for Y; setting only X leaves Y at it.
     */
    private float previewPositionY = -Float.MAX_VALUE;
    private boolean previewVisible = true;
    /**
     * This flag alone does not make isRunning true, because the device must also have a camera.
     */
    private boolean started;

    NicoNicoCamera(Context context) {
        // Kept for the package manager's feature queries.
        this.context = context;
    }

    /**
     * The publishing screen starts the camera when the user has it on; it runs only where the
     * device has one.
     */
    void start() {
        started = true;
    }

    void stop() {
        started = false;
    }

    public boolean isRunning() {
        // Both conditions must hold: after start on a device without FEATURE_CAMERA_ANY this still
        // returns false.
        return started && isVideoRecordingSupported();
    }

    public boolean isVideoRecordingSupported() {
        // FEATURE_CAMERA_ANY counts a front, back or external camera, not only a back one.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public boolean isAudioRecordingSupported() {
        // Both the platform's microphone feature and AudioSystem's own check must pass.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
                && AudioSystem.isMicrophoneSupported(context);
    }

    public int getFramesPerSecond() {
        return framesPerSecond;
    }

    public void setFramesPerSecond(int framesPerSecond) {
        this.framesPerSecond = framesPerSecond;
    }

    public float getMicrophoneGain() {
        return microphoneGain;
    }

    public void setMicrophoneGain(float microphoneGain) {
        this.microphoneGain = microphoneGain;
    }

    public int getPreviewBorderColor() {
        return previewBorderColor;
    }

    public void setPreviewBorderColor(int alpha, int red, int green, int blue) {
        // The four 0 to 255 channels are packed into one ARGB int; for example (255, 255, 0, 0)
        // gives opaque red, 0xFFFF0000.
        this.previewBorderColor = Color.argb(alpha, red, green, blue);
    }

    public float getPreviewBorderWidth() {
        return previewBorderWidth;
    }

    public void setPreviewBorderWidth(float previewBorderWidth) {
        this.previewBorderWidth = previewBorderWidth;
    }

    public OverlapPreviewGravity getPreviewGravity() {
        return previewGravity;
    }

    public void setPreviewGravity(OverlapPreviewGravity previewGravity) {
        this.previewGravity = previewGravity;
    }

    public float getPreviewWidth() {
        return previewWidth;
    }

    public void setPreviewWidth(float previewWidth) {
        this.previewWidth = previewWidth;
    }

    public float getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewHeight(float previewHeight) {
        this.previewHeight = previewHeight;
    }

    public float getPreviewMargin() {
        return previewMargin;
    }

    public void setPreviewMargin(float previewMargin) {
        this.previewMargin = previewMargin;
    }

    public float getPreviewPositionX() {
        return previewPositionX;
    }

    public void setPreviewPositionX(float previewPositionX) {
        this.previewPositionX = previewPositionX;
    }

    public float getPreviewPositionY() {
        return previewPositionY;
    }

    public void setPreviewPositionY(float previewPositionY) {
        this.previewPositionY = previewPositionY;
    }

    public boolean isPreviewVisible() {
        return previewVisible;
    }

    public void setPreviewVisible(boolean previewVisible) {
        this.previewVisible = previewVisible;
    }
}
