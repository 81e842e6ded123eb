package jp.solveren.android.sdk;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * このクラスは、配信映像の合成レイアウト(背景画像、ゲーム画面、カメラプレビューの配置)を表します。
 */
public class NicoSolveRenCompositionLayout {

    private final NicoSolveRenCompositionLayoutPattern layoutPattern;
    private final int backgroundImageTexture;
    private final Point recordingBufferSize = new Point();
    private final Rect captureImageRect = new Rect();
    private final Rect cameraPreviewRect = new Rect();
    private boolean enableBackgroundImageAnimation;
    private boolean flipY;

    public NicoSolveRenCompositionLayout(NicoSolveRenCompositionLayoutPattern layoutPattern, int backgroundImageTexture) {
        this.layoutPattern = layoutPattern;
        this.backgroundImageTexture = backgroundImageTexture;
    }

    public NicoSolveRenCompositionLayoutPattern getLayoutPattern() {
        return layoutPattern;
    }

    public int getBackgroundImageTexture() {
        return backgroundImageTexture;
    }

    public Point getRecordingBufferSize() {
        return recordingBufferSize;
    }

    public Rect getCaptureImageRect() {
        return captureImageRect;
    }

    public Rect getCameraPreviewRect() {
        return cameraPreviewRect;
    }

    public boolean getEnableBackgroundImageAnimation() {
        return enableBackgroundImageAnimation;
    }

    public void setEnableBackgroundImageAnimation(boolean enableBackgroundImageAnimation) {
        this.enableBackgroundImageAnimation = enableBackgroundImageAnimation;
    }

    public boolean getFlipY() {
        return flipY;
    }

    public void setFlipY(boolean flipY) {
        this.flipY = flipY;
    }
}
