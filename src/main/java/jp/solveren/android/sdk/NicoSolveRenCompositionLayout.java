package jp.solveren.android.sdk;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * このクラスは、配信映像の合成レイアウト(背景画像、ゲーム画面、カメラプレビューの配置)を表します。
 * The recording buffer is the stream's 16:9 picture; the pattern places the game screen (capture
 * image) and the camera preview in it, side by side.
 */
public class NicoSolveRenCompositionLayout {

    private static final int BUFFER_WIDTH = 512;
    private static final int BUFFER_HEIGHT = 288;

    private final NicoSolveRenCompositionLayoutPattern layoutPattern;
    private final int backgroundImageTexture;
    /**
     * The getters return these objects themselves, so changing one changes the layout.
     */
    private final Point recordingBufferSize = new Point();
    private final Rect captureImageRect = new Rect();
    private final Rect cameraPreviewRect = new Rect();
    private boolean enableBackgroundImageAnimation;
    private boolean flipY;

    public NicoSolveRenCompositionLayout(NicoSolveRenCompositionLayoutPattern layoutPattern, int backgroundImageTexture) {
        this.layoutPattern = layoutPattern;
        this.backgroundImageTexture = backgroundImageTexture;
        recordingBufferSize.set(BUFFER_WIDTH, BUFFER_HEIGHT);
        if (layoutPattern == NicoSolveRenCompositionLayoutPattern.PortraitCenter) {
            // a 9:16 game screen of the buffer's height in the middle, a 4:3 camera at the top right
            final int gameWidth = BUFFER_HEIGHT * 9 / 16;
            captureImageRect.set((BUFFER_WIDTH - gameWidth) / 2, 0, (BUFFER_WIDTH + gameWidth) / 2, BUFFER_HEIGHT);
            cameraPreviewRect.set(BUFFER_WIDTH - 160, 0, BUFFER_WIDTH, 120);
        } else {
            // the game screen at three quarters in the top left, a 4:3 camera in the bottom right
            captureImageRect.set(0, 0, BUFFER_WIDTH * 3 / 4, BUFFER_HEIGHT * 3 / 4);
            cameraPreviewRect.set(BUFFER_WIDTH * 3 / 4, BUFFER_HEIGHT - 96, BUFFER_WIDTH, BUFFER_HEIGHT);
        }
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
