package jp.solveren.android.sdk;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.audio.AudioSystem;
import jp.solveren.android.sdk.ui.HeaderActions;
import jp.solveren.android.sdk.ui.header.SdkHeaderView;

/**
 * このクラスは、SDKの入口です。ログイン中のユーザー、カメラ、読み上げ、SDKの画面を持ちます。
 */
public class NicoNico {

    /**
     * このenumは、SDKの動作モードを列挙します。
     */
    public enum ConfigurationMode {
        Debug,
        Release
    }

    private static final String TAG = NicoNico.class.getSimpleName();
    private static final String VERSION = "1.0.0";

    /**
     * One instance per process, made on first use under the class lock; initialize fills its
     * fields.
     */
    private static NicoNico sharedInstance;

    /**
     * The thread on which the user is set and the publishing events and errors are handed out.
     */
    Handler handler;
    Activity activity;
    NicoNicoFeatures features;
    NicoNicoEventListener eventListener;
    /** The publisher of the program made last; an earlier one stops its ticks. */
    NicoNicoPublisher publisher;
    private NicoNicoErrorListener errorListener;
    private ConfigurationMode configurationMode = ConfigurationMode.Debug;
    private LiveServiceClient service;
    private NicoNicoCamera camera;
    private NicoNicoSpeaker speaker;
    /**
     * Volatile: set on the handler's thread and by destroySession, read from whichever thread
     * asks.
     */
    private volatile NicoNicoUser currentUser;
    /**
     * Guarded by the instance lock: showView may run on any thread, and hideView clears it under
     * the same lock.
     */
    private boolean viewVisible;
    private boolean childViewVisible;
    private View view;

    public static synchronized NicoNico getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NicoNico();
        }
        return sharedInstance;
    }

    /**
     * True once the SDK is initialized with features that make the live service available.
     */
    public static boolean isEnabled() {
        // Features are set only by initialize, so before it this is false.
        final NicoNicoFeatures features = getSharedInstance().features;
        return features != null && features.getAvailableServiceType().contains(NicoNicoAvailableServiceType.LIVE);
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Sets the SDK up on the activity and signs in at the live-streaming service with the
     * credentials; the user is set on the handler's thread when the service answers.
     */
    public static void initialize(Handler handler, String clientId, String clientSecret, NicoNicoFeatures features,
                                  Activity activity, NicoNicoEventListener eventListener) {
        final NicoNico nicoNico = getSharedInstance();
        nicoNico.handler = handler;
        nicoNico.activity = activity;
        nicoNico.features = features;
        nicoNico.eventListener = eventListener;
        // Each initialize makes a new client, camera and speaker; settings on an earlier camera
        // are not carried over.
        nicoNico.service = new LiveServiceClient(activity);
        nicoNico.camera = new NicoNicoCamera(activity);
        nicoNico.speaker = new NicoNicoSpeaker(activity);
        AudioSystem.setAudio8bitOnly(features.getAudio8bitOnly());
        // Sign-in comes last because it takes the client set just above.
        nicoNico.signIn(clientId, clientSecret);
    }

    /**
     * Signs the user out at once; the service hears of it in the background.
     */
    public static void destroySession() {
        final NicoNico nicoNico = getSharedInstance();
        final NicoNicoUser user = nicoNico.currentUser;
        // The user is cleared before the service is told, so getCurrentUser is null at once
        // whether or not sign-out reaches it.
        nicoNico.currentUser = null;
        if (user == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on its own thread; a failure is only logged.
                    nicoNico.service.post("/signout", new JSONObject().put("user_id", user.getUserId()));
                } catch (IOException | JSONException e) {
                    Logger.w(TAG, "sign-out failed: " + e.getMessage());
                }
            }
        }).start();
    }

    private void signIn(final String clientId, final String clientSecret) {
        // Taken once, so a later initialize does not change which client this sign-in posts to.
        final LiveServiceClient service = this.service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The tokens and scope that the features may give go along with the credentials.
                    final JSONObject request = new JSONObject().put("client_id", clientId).put("client_secret", clientSecret)
                            .put("access_token", features.getAccessToken()).put("refresh_token", features.getRefreshToken())
                            .put("scope", features.getScope()).put("redirect_uri", features.getRedirectUri());
                    // An answer the user cannot be built from throws, and the current user stays
                    // as it was.
                    final NicoNicoUser user = new NicoNicoUser(service.post("/signin", request));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentUser = user;
                        }
                    });
                } catch (IOException | JSONException e) {
                    // A failed sign-in is only logged; no listener hears of it.
                    Logger.w(TAG, "sign-in failed: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Asks the service for a program with what the publishing screen holds, and hands the
     * publisher made for it to the event listener; a refusal is reported as an error. Runs on the
     * UI thread; the events come on the handler's.
     */
    void goLive(final String title, final String description, final List<String> tags, final boolean timeshift,
                final boolean camera, boolean mic) {
        // Camera and mic make four modes, e.g. camera off with mic on gives MicrophoneOnly.
        final NicoNicoPublisher.NicoNicoPublisherCameraMode cameraMode = camera
                ? (mic ? NicoNicoPublisher.NicoNicoPublisherCameraMode.Both : NicoNicoPublisher.NicoNicoPublisherCameraMode.CameraOnly)
                : (mic ? NicoNicoPublisher.NicoNicoPublisherCameraMode.MicrophoneOnly : NicoNicoPublisher.NicoNicoPublisherCameraMode.Off);
        // The user is read once, so the request goes out for the user signed in when publishing
        // was asked.
        final NicoNicoUser user = currentUser;
        final LiveServiceClient service = this.service;
        // Posted before the request thread starts, so on the handler it comes ahead of
        // onReadyForPublishing or the error.
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onDidBeginWaitingForPublishing();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject request = new JSONObject().put("user_id", user == null ? "" : user.getUserId())
                            .put("title", title).put("description", description).put("tags", new JSONArray(tags))
                            .put("timeshift", timeshift).put("kaodashi", camera);
                    final NicoNicoPublishProgram program = new NicoNicoPublishProgram(service.post("/programs", request));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Made on the handler's thread and replacing any earlier publisher.
                            publisher = new NicoNicoPublisher(NicoNico.this, service, program, cameraMode);
                            eventListener.onReadyForPublishing(publisher);
                        }
                    });
                } catch (IOException | JSONException e) {
                    // Any failure, a non-200 answer included, reaches the error listener with the
                    // exception's message; onReadyForPublishing then never comes.
                    fireError(new DefaultNicoNicoError(NicoNicoError.Code.PUBLISHER_START_PUBLISHING_ERROR, e.getMessage()));
                }
            }
        }).start();
    }

    public NicoNicoUser getCurrentUser() {
        return currentUser;
    }

    public NicoNicoCamera getCamera() {
        return camera;
    }

    public NicoNicoSpeaker getSpeaker() {
        return speaker;
    }

    public void setErrorListener(NicoNicoErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Hands the error to the error listener on the handler's thread.
     */
    void fireError(final NicoNicoError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs; with none set the error is dropped.
                if (errorListener != null) {
                    errorListener.onErrorFired(error);
                }
            }
        });
    }

    public void setConfigurationMode(ConfigurationMode configurationMode) {
        this.configurationMode = configurationMode;
    }

    public boolean isViewVisible() {
        return viewVisible;
    }

    public boolean isChildViewVisible() {
        return childViewVisible;
    }

    public boolean showPortalViewWithPickUpContents(List<String> pickUpContents) {
        // Starts the publishing screen with empty title, description and tags.
        return showPortalViewWithPickUpContents(pickUpContents, "", "", new ArrayList<String>());
    }

    /**
     * The title, description and tags are those the portal's publishing screen starts with.
     */
    public boolean showPortalViewWithPickUpContents(final List<String> pickUpContents, final String initialTitle,
                                                    final String initialDescription, final List<String> tags) {
        return showView(new Runnable() {
            @Override
            public void run() {
                new PortalScreen(NicoNico.this, pickUpContents, initialTitle, initialDescription, tags).show(false);
            }
        });
    }

    /**
     * Shows the portal with its publishing menu open.
     */
    public boolean showPublishMenu() {
        return showView(new Runnable() {
            @Override
            public void run() {
                new PortalScreen(NicoNico.this, new ArrayList<String>(), "", "", new ArrayList<String>()).show(true);
            }
        });
    }

    public boolean showPublishView() {
        return showPublishViewWithTitle("", "", new ArrayList<String>());
    }

    public boolean showPublishViewWithTitle(final String initialTitle, final String initialDescription,
                                            final List<String> tags) {
        return showView(new Runnable() {
            @Override
            public void run() {
                new PublishScreen(NicoNico.this, initialTitle, initialDescription, tags).show();
            }
        });
    }

    /**
     * Takes the screen when none is shown and builds it on the UI thread; false when the SDK has
     * no activity yet or a screen is already shown.
     */
    private synchronized boolean showView(Runnable build) {
        // The activity is null until initialize.
        if (activity == null || viewVisible) {
            return false;
        }
        // Marked shown before the build runs, so a second call made before the UI thread builds is
        // refused.
        viewVisible = true;
        activity.runOnUiThread(build);
        return true;
    }

    /**
     * Inflates a screen whose header has a close button that hides it. Runs on the UI thread.
     */
    View inflateScreen(int layout, int header) {
        // Inflated without a parent; attachView puts it over the activity.
        final View screen = LayoutInflater.from(activity).inflate(layout, null);
        final SdkHeaderView headerView = (SdkHeaderView) screen.findViewById(header);
        headerView.updateButtons(new HeaderActions(HeaderActions.HeaderOption.HOME_AS_UP), false);
        headerView.setCloseButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView();
            }
        });
        return screen;
    }

    /**
     * Puts the screen over the activity. Runs on the UI thread.
     */
    void attachView(View screen) {
        eventListener.onWillShowView();
        activity.addContentView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view = screen;
        eventListener.onDidShowView();
    }

    /**
     * Takes the screen away, its child view first. Runs on the UI thread.
     */
    void hideView() {
        // Null when no screen is attached, so a second close does nothing.
        if (view == null) {
            return;
        }
        // The child view goes first, so its hide events come before the screen's.
        if (childViewVisible) {
            setChildViewVisible(false, null);
        }
        eventListener.onWillHideView();
        ((ViewGroup) view.getParent()).removeView(view);
        view = null;
        // The camera stops with the screen, so isRunning turns false.
        camera.stop();
        // Cleared under the lock showView takes, so a show from another thread sees the screen
        // gone.
        synchronized (this) {
            viewVisible = false;
        }
        eventListener.onDidHideView();
    }

    /**
     * Shows or hides the screen's child view through the change given, between the will and did
     * events. Runs on the UI thread.
     */
    void setChildViewVisible(boolean visible, Runnable change) {
        // Nothing changes and no events fire when the state is already the one asked.
        if (visible == childViewVisible) {
            return;
        }
        if (visible) {
            eventListener.onWillShowChildView();
        } else {
            eventListener.onWillHideChildView();
        }
        if (change != null) {
            change.run();
        }
        // Set after the change and before the did event, so did-listeners see the new state.
        childViewVisible = visible;
        if (visible) {
            eventListener.onDidShowChildView();
        } else {
            eventListener.onDidHideChildView();
        }
    }
}
