/*
 * Drives one program's live stream. startPublishing hands the program's RTMP URL, ticket and a bit
 * rate to RtmpPublisher, whose callbacks change the state flags under this object's lock and post
 * listener events to the SDK handler. A one-second tick, scheduled from the constructor, reports
 * elapsed and remaining time while publishing and launches a background fetch whenever none is
 * running. The fetch posts its results back to the handler, where deliver advances
 * lastCommentNumber and updates the program's statistics. The tick ends once the SDK holds another
 * publisher or the stream has stopped.
 */
package jp.solveren.android.sdk;

import android.graphics.Rect;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import jp.solveren.android.sdk.domain.publisher.RtmpEvents;
import jp.solveren.android.sdk.domain.publisher.RtmpPublisher;
import jp.solveren.android.sdk.infrastructure.Logger;

/**
 * このクラスは、生放送の配信を表します。It streams to the program's RTMP URL through
 * RtmpPublisher, and from the moment the program is ready until the publishing finishes it fetches
 * the program's comments and statistics from the service each second. Its events go to the SDK's
 * event listener on the SDK's handler.
 */
public class NicoNicoPublisher {

    public enum NicoNicoPublisherCameraMode {
        Off,
        CameraOnly,
        MicrophoneOnly,
        Both
    }

    public enum NicoNicoPublisherQuality {
        QualityWorst,
        QualityWorse,
        QualityMedium,
        QualityBetter,
        QualityBest
    }

    public interface PostBroadcasterCommentTextCompletionHandler {
        void onComplete(NicoNicoError error);
    }

    private static final String TAG = NicoNicoPublisher.class.getSimpleName();
    // the stream's bits per second for each quality, worst first
    private static final int[] BIT_RATES = {200000, 400000, 600000, 800000, 1000000};
    private static final long TICK_MILLIS = 1000;

    private final NicoNico sdk;
    private final LiveServiceClient service;
    private final NicoNicoPublishProgram program;
    private final RtmpPublisher rtmp = new RtmpPublisher();
    private NicoNicoPublisherCameraMode cameraMode;
    private NicoNicoPublisherQuality quality = NicoNicoPublisherQuality.QualityBest;
    private final Rect commentStageRect = new Rect();
    private boolean commentVisible;
    private float liveAudioVolume = 1.0f;
    private float microphoneGain = 1.0f;
    private NicoSolveRenCompositionLayout videoCompositionLayout =
            new NicoSolveRenCompositionLayout(NicoSolveRenCompositionLayoutPattern.LandscapeTopLeft, 0);
    /**
     * starting, paused, finished and startClock are read and written under this object's lock;
     * publishing is also volatile, so isPublishing and the tick can read it without locking.
     */
    private boolean starting;
    private volatile boolean publishing;
    private boolean paused;
    private boolean finished;
    private long startClock;
    /**
     * Touched only by the tick on the SDK handler, so the pre-notice fires at most once per
     * publisher.
     */
    private boolean prenoticed;
    /**
     * True from the moment a tick launches a fetch until its results are delivered on the handler
     * or it fails, so at most one fetch runs at a time.
     */
    private volatile boolean fetching;
    /**
     * Number of the last comment delivered, starting at 0, sent as since on the next fetch.
     */
    private volatile int lastCommentNumber;

    NicoNicoPublisher(NicoNico sdk, LiveServiceClient service, NicoNicoPublishProgram program,
                      NicoNicoPublisherCameraMode cameraMode) {
        this.sdk = sdk;
        this.service = service;
        this.program = program;
        this.cameraMode = cameraMode;
        commentVisible = sdk.features.getEnableRenderingCommentsForPublish();
        // The tick starts at construction, before any stream, so comments and statistics are
        // fetched even before publishing starts.
        sdk.handler.postDelayed(tick, TICK_MILLIS);
    }

    public NicoNicoPublishProgram getProgram() {
        return program;
    }

    /**
     * Connects to the program's RTMP URL with its ticket at the quality's bit rate; started is
     * called back once connected. False while starting or publishing, and once finished.
     */
    public synchronized boolean startPublishing() {
        // finished is never reset after a stop or a stopped callback, so a publisher streams at
        // most once; a new stream needs a new publisher.
        if (starting || publishing || finished) {
            return false;
        }
        // starting is cleared by onConnect or by failed, and it blocks a second start while the
        // connection is pending.
        starting = true;
        // Example: QualityBest has ordinal 4, giving BIT_RATES[4] = 1000000 bits per second; the
        // enum and the array must keep the same order, five entries each.
        rtmp.start2(program.rtmpUrl, program.ticket, BIT_RATES[quality.ordinal()], rtmpEvents);
        return true;
    }

    public synchronized boolean pausePublishing() {
        if (!publishing || paused) {
            return false;
        }
        // Only sets the flag and posts the event; the RTMP session is not called here.
        paused = true;
        post(new Runnable() {
            @Override
            public void run() {
                sdk.eventListener.onDidPausePublishing();
            }
        });
        return true;
    }

    public synchronized boolean restartPublishing() {
        if (!publishing || !paused) {
            return false;
        }
        paused = false;
        post(new Runnable() {
            @Override
            public void run() {
                sdk.eventListener.onDidResumePublishing();
            }
        });
        return true;
    }

    /**
     * Closes the stream; finished is called back once it has stopped.
     */
    public synchronized boolean stopPublishing() {
        if (!publishing) {
            return false;
        }
        // The flags change before close2, so isPublishing reads false at once and the tick stops
        // reporting time; onDidFinishPublishing comes later, from onStopped.
        publishing = false;
        paused = false;
        finished = true;
        rtmp.close2();
        return true;
    }

    public boolean isPublishing() {
        return publishing;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    /**
     * Milliseconds since the stream connected, while publishing; 0 otherwise.
     */
    public synchronized long getElapsedTime() {
        // startClock is set by onConnect; connected at clock 10,000 and asked at 75,000, this
        // gives 65,000 ms.
        return publishing ? SystemClock.elapsedRealtime() - startClock : 0;
    }

    public long getRemainingTime() {
        return program.getRemainingTime();
    }

    public NicoNicoPublisherCameraMode getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(NicoNicoPublisherCameraMode cameraMode) {
        this.cameraMode = cameraMode;
    }

    public NicoNicoPublisherQuality getQuality() {
        return quality;
    }

    /**
     * Takes effect when the publishing starts.
     */
    public void setQuality(NicoNicoPublisherQuality quality) {
        this.quality = quality;
    }

    public Rect getCommentStageRect() {
        return commentStageRect;
    }

    public void setCommentStageRect(int left, int top, int width, int height) {
        // Takes a width and height but stores right and bottom edges: left 10, top 20, width 300,
        // height 100 become (10, 20, 310, 120).
        commentStageRect.set(left, top, left + width, top + height);
    }

    public boolean isCommentVisible() {
        return commentVisible;
    }

    public void setCommentVisible(boolean commentVisible) {
        this.commentVisible = commentVisible;
    }

    public float getLiveAudioVolume() {
        return liveAudioVolume;
    }

    public void setLiveAudioVolume(float liveAudioVolume) {
        this.liveAudioVolume = liveAudioVolume;
    }

    public float getMicrophoneGain() {
        return microphoneGain;
    }

    public void setMicrophoneGain(float microphoneGain) {
        this.microphoneGain = microphoneGain;
    }

    public NicoSolveRenCompositionLayout getVideoCompositionLayout() {
        return videoCompositionLayout;
    }

    public void setVideoCompositionLayout(NicoSolveRenCompositionLayout layout) {
        videoCompositionLayout = layout;
    }

    /**
     * Posts the broadcaster's comment to the program; the handler hears on the SDK's handler
     * whether the service took it.
     */
    public void postBroadcasterCommentText(final String text, final PostBroadcasterCommentTextCompletionHandler handler) {
        // The user is read on the caller's thread before the network call; with no current user,
        // an empty user_id is sent.
        final NicoNicoUser user = sdk.getCurrentUser();
        new Thread(new Runnable() {
            @Override
            public void run() {
                NicoNicoError error = null;
                try {
                    // The service's answer is ignored; only an IOException or JSONException
                    // becomes an error.
                    service.post("/broadcastercomment", new JSONObject().put("program_id", program.getProgramId())
                            .put("user_id", user == null ? "" : user.getUserId()).put("text", text));
                } catch (IOException | JSONException e) {
                    error = new DefaultNicoNicoError(NicoNicoError.Code.PUBLISHER_BROADCASTER_COMMENT_FAILED, e.getMessage());
                }
                final NicoNicoError result = error;
                // The handler is called back on the SDK handler, with null on success.
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onComplete(result);
                    }
                });
            }
        }).start();
    }

    private void post(Runnable event) {
        sdk.handler.post(event);
    }

    /**
     * Each second on the SDK's handler: the times while publishing (and the end pre-notice once
     * the remaining time falls to the features' pre-notice time, in seconds), and a fetch of the
     * comments and statistics when none is under way. It stops once a newer program is made.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling, so a publisher replaced in sdk.publisher stops ticking
            // for good.
            if (sdk.publisher != NicoNicoPublisher.this) {
                return;
            }
            if (publishing) {
                final long remaining = getRemainingTime();
                sdk.eventListener.onDidUpdateElapsedTime(getElapsedTime(), remaining);
                // Example: a pre-notice time of 60 gives 60,000 ms, so the event fires on the
                // first publishing tick with 60 seconds or less left, which is the first tick at
                // all if the program is already that short.
                if (!prenoticed && remaining <= sdk.features.getProgramEndPrenoticeTime() * 1000L) {
                    prenoticed = true;
                    sdk.eventListener.onProgramEndPrenotice();
                }
            }
            // A slow fetch makes later ticks skip launching another one instead of piling up
            // threads.
            if (!fetching) {
                fetching = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetch();
                    }
                }).start();
            }
            // Reschedules itself; onStopped's removeCallbacks ends the loop.
            sdk.handler.postDelayed(this, TICK_MILLIS);
        }
    };

    /**
     * Fetches the comments after the last one delivered and the statistics, and delivers them on
     * the SDK's handler.
     */
    private void fetch() {
        try {
            final String id = program.getProgramId();
            // Both requests run on the fetch thread; a failure in either drops the whole round,
            // and the next tick retries with the same since.
            final JSONArray comments = service.post("/comments", new JSONObject().put("program_id", id)
                    .put("since", lastCommentNumber)).getJSONArray("comments");
            final NicoNicoProgramStatistics statistics = new NicoNicoProgramStatistics(
                    service.post("/statistics", new JSONObject().put("program_id", id)));
            post(new Runnable() {
                @Override
                public void run() {
                    deliver(comments, statistics);
                    // Cleared only after delivery, so lastCommentNumber is current before the next
                    // fetch reads it.
                    fetching = false;
                }
            });
        } catch (IOException | JSONException e) {
            Logger.w(TAG, "fetching the comments failed: " + e.getMessage());
            // Cleared here, off the handler, because no delivery will be posted.
            fetching = false;
        }
    }

    private void deliver(JSONArray comments, NicoNicoProgramStatistics statistics) {
        final NicoNicoEventListener listener = sdk.eventListener;
        for (int i = 0; i < comments.length(); i++) {
            final JSONObject c = comments.optJSONObject(i);
            // Overwritten for each comment, so after the loop it holds the number of the last
            // comment in the answer.
            lastCommentNumber = c.optInt("number");
            // Any kind other than broadcaster or back_stage_pass, including a missing kind, goes
            // to onDidReceiveComment.
            final String kind = c.optString("kind");
            if (kind.equals("broadcaster")) {
                // The last argument is true when not publishing, so comments fetched before the
                // start or after the stop are flagged.
                listener.onDidReceiveBroadcasterComment(c.optInt("vpos"), c.optString("user_id"), c.optInt("type"),
                        c.optLong("when_post"), !publishing);
            } else if (kind.equals("back_stage_pass")) {
                listener.onDidReceiveBackStagePassComment(c.optInt("vpos"), c.optString("user_id"), c.optString("nickname"),
                        c.optInt("number"), c.optInt("type"), !publishing);
            } else {
                listener.onDidReceiveComment(c.optInt("vpos"), c.optInt("rank"), c.optInt("number"), c.optInt("role_type"),
                        c.optString("text"), c.optInt("type"), c.optBoolean("is_184"), !publishing);
            }
        }
        // Listeners hear of statistics only when a count changed.
        if (program.updateStatistics(statistics)) {
            listener.onDidUpdateProgramStatistics();
        }
    }

    /**
     * The RTMP session's events, each on a thread of its own: connected starts the publishing,
     * stopped finishes it, and a failure to connect is reported as an error.
     */
    private final RtmpEvents.RtmpEventListener rtmpEvents = new RtmpEvents.RtmpEventListener() {
        @Override
        public void onConnect() {
            synchronized (NicoNicoPublisher.this) {
                starting = false;
                // publishing and startClock are set together under the lock, so getElapsedTime
                // never sees one without the other.
                publishing = true;
                startClock = SystemClock.elapsedRealtime();
            }
            post(new Runnable() {
                @Override
                public void run() {
                    sdk.eventListener.onDidStartPublishing();
                }
            });
        }

        @Override
        public void onStopped() {
            synchronized (NicoNicoPublisher.this) {
                // Setting finished under the lock blocks startPublishing after the stream has
                // stopped on its own.
                finished = true;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    // Removing the tick ends both the time reports and the fetching for this
                    // publisher.
                    sdk.handler.removeCallbacks(tick);
                    sdk.eventListener.onDidFinishPublishing();
                }
            });
        }

        private void failed(String details) {
            synchronized (NicoNicoPublisher.this) {
                // Clears only starting, so startPublishing can be called again after a failed
                // connection.
                starting = false;
            }
            // fireError is called on the RTMP callback's thread, not posted to the handler here.
            sdk.fireError(new DefaultNicoNicoError(NicoNicoError.Code.PUBLISHER_START_PUBLISHING_ERROR, details));
        }

        @Override
        public void onErrorRejected() {
            failed("the RTMP server rejected the stream");
        }

        @Override
        public void onErrorInvalidTicket() {
            failed("the program's ticket is invalid");
        }

        @Override
        public void onErrorUnknown() {
            failed("the RTMP connection failed");
        }

        // the flow of the frames: RtmpPublisher logs it
        @Override
        public void onStatusChangedOk() {
        }

        @Override
        public void onStatusChangedBusy() {
        }

        @Override
        public void onStatusChangedNeedRetry() {
        }
    };
}
