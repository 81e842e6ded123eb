package jp.solveren.android.sdk;

import android.graphics.Rect;

/**
 * このインターフェースは、生放送の配信を表します。
 */
public interface NicoNicoPublisher {

    enum NicoNicoPublisherCameraMode {
        Off,
        CameraOnly,
        MicrophoneOnly,
        Both
    }

    enum NicoNicoPublisherQuality {
        QualityWorst,
        QualityWorse,
        QualityMedium,
        QualityBetter,
        QualityBest
    }

    interface PostBroadcasterCommentTextCompletionHandler {
        void onComplete(NicoNicoError error);
    }

    NicoNicoPublishProgram getProgram();

    boolean startPublishing();

    boolean pausePublishing();

    boolean restartPublishing();

    boolean stopPublishing();

    boolean isPublishing();

    boolean isPaused();

    long getElapsedTime();

    long getRemainingTime();

    NicoNicoPublisherCameraMode getCameraMode();

    void setCameraMode(NicoNicoPublisherCameraMode cameraMode);

    NicoNicoPublisherQuality getQuality();

    void setQuality(NicoNicoPublisherQuality quality);

    Rect getCommentStageRect();

    void setCommentStageRect(int left, int top, int width, int height);

    boolean isCommentVisible();

    void setCommentVisible(boolean commentVisible);

    float getLiveAudioVolume();

    void setLiveAudioVolume(float liveAudioVolume);

    float getMicrophoneGain();

    void setMicrophoneGain(float microphoneGain);

    void postBroadcasterCommentText(String text, PostBroadcasterCommentTextCompletionHandler handler);

    NicoSolveRenCompositionLayout getVideoCompositionLayout();

    void setVideoCompositionLayout(NicoSolveRenCompositionLayout layout);
}
