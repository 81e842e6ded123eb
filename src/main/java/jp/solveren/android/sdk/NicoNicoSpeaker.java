/*
 * Speaks queued texts one at a time through Android TextToSpeech. checkAvailability creates the
 * engine lazily and collects handlers until its init callback, which sets the Japanese language,
 * pitch and rate, then answers every waiting handler at once. Each utterance gets a fresh id, held
 * in speaking; the progress listener's done or error for that id starts the next queued text,
 * while callbacks for older ids are ignored. This object's lock guards the queue, the current id
 * and the engine, since progress callbacks can come from another thread.
 */
package jp.solveren.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * このクラスは、Androidの TextToSpeech でテキストを読み上げます。読み上げは一つずつ順に行います。
 */
public class NicoNicoSpeaker {

    /**
     * The error is null when the speaker can be used, else a SPEAKER_TTS_* error.
     */
    public interface CheckAvailabilityCompletionHandler {
        void onComplete(NicoNicoError error);
    }

    private final Context context;
    private TextToSpeech textToSpeech;
    private boolean available;
    private boolean enabled;
    private float pitch = 1.0f;
    private float speed = 1.0f;
    private float volume = 1.0f;
    // the utterance being spoken, null when none
    private String speaking;
    /**
     * Only grows, so each utterance id is distinct and an old id never matches speaking again.
     */
    private int utteranceCount;
    private final LinkedList<String> speeches = new LinkedList<String>();
    private final List<CheckAvailabilityCompletionHandler> pendingChecks = new ArrayList<CheckAvailabilityCompletionHandler>();

    NicoNicoSpeaker(Context context) {
        this.context = context;
    }

    /**
     * Starts the TextToSpeech engine on the first call and answers once it has started with the
     * Japanese language set.
     */
    public synchronized void checkAvailability(CheckAvailabilityCompletionHandler handler) {
        // Once the engine is available, the answer is immediate, on the caller's thread.
        if (available) {
            handler.onComplete(null);
            return;
        }
        pendingChecks.add(handler);
        // Handlers added while the engine is starting just wait in pendingChecks; no second engine
        // is created.
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    onEngineInit(status);
                }
            });
        }
    }

    synchronized void onEngineInit(int status) {
        NicoNicoError error = null;
        if (status != TextToSpeech.SUCCESS) {
            error = new DefaultNicoNicoError(NicoNicoError.Code.SPEAKER_TTS_ENGINE_UNAVAILABLE,
                    "TextToSpeech failed to start: " + status);
        } else {
            // Only missing data and no support count as failure; any other result of setLanguage
            // passes.
            final int result = textToSpeech.setLanguage(Locale.JAPANESE);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                error = new DefaultNicoNicoError(NicoNicoError.Code.SPEAKER_TTS_LANGUAGE_UNAVAILABLE,
                        "TextToSpeech has no " + Locale.JAPANESE.getDisplayLanguage(Locale.ENGLISH) + ": " + result);
            }
        }
        if (error == null) {
            available = true;
            // Applies a pitch and speed set before the engine existed, since setPitch and setSpeed
            // skip the engine while it is null.
            textToSpeech.setPitch(pitch);
            textToSpeech.setSpeechRate(speed);
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    onSpoken(utteranceId);
                }

                @Override
                public void onError(String utteranceId) {
                    // An error also advances the queue, so one failed utterance does not stall the
                    // rest.
                    onSpoken(utteranceId);
                }
            });
        } else {
            // A later check starts the engine again.
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        // The handlers are copied and the list cleared before any is called, so a handler that
        // calls checkAvailability again is neither answered twice nor added to the list being
        // iterated.
        final List<CheckAvailabilityCompletionHandler> checks = new ArrayList<CheckAvailabilityCompletionHandler>(pendingChecks);
        pendingChecks.clear();
        for (CheckAvailabilityCompletionHandler check : checks) {
            check.onComplete(error);
        }
    }

    /**
     * Enabling checks the availability first and stays off when it fails; disabling also stops.
     */
    public void setEnabled(boolean enabled, final CheckAvailabilityCompletionHandler handler) {
        if (!enabled) {
            this.enabled = false;
            stop();
            // Disabling answers null at once without starting the engine.
            handler.onComplete(null);
            return;
        }
        checkAvailability(new CheckAvailabilityCompletionHandler() {
            @Override
            public void onComplete(NicoNicoError error) {
                // enabled follows each result, so a failed check turns the speaker off even if it
                // was on.
                NicoNicoSpeaker.this.enabled = error == null;
                handler.onComplete(error);
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Queues the text behind the speeches waiting before it.
     */
    public synchronized void speakWithText(String text) {
        // Text given while disabled is dropped, not queued.
        if (!enabled) {
            return;
        }
        speeches.add(text);
        // Speaks at once only when nothing is being spoken; otherwise onSpoken picks the text up
        // later.
        if (speaking == null) {
            speakNext();
        }
    }

    /**
     * Speaks the text now, cutting off the current speech; the queued ones follow it.
     */
    public synchronized void forceSpeakWithText(String text) {
        if (!enabled) {
            return;
        }
        // A fresh id replaces speaking, so the flushed utterance's callback no longer matches and
        // the queue resumes after this text.
        speak(text);
    }

    /**
     * Drops the speeches not yet begun; the current one ends normally.
     */
    public synchronized void clearSpeeches() {
        speeches.clear();
    }

    public synchronized void stop() {
        speeches.clear();
        // Clearing speaking makes the stopped utterance's callback match nothing, so the queue
        // stays idle.
        speaking = null;
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }

    /**
     * The next speech follows only the end of the current one, not of one it cut off.
     */
    synchronized void onSpoken(String utteranceId) {
        // Example: forceSpeakWithText cuts off speech-3 by starting speech-4; the callback for
        // speech-3 is ignored, and speech-4's done starts the next queued text.
        if (utteranceId.equals(speaking)) {
            speakNext();
        }
    }

    private void speakNext() {
        final String text = speeches.poll();
        if (text == null) {
            speaking = null;
            return;
        }
        speak(text);
    }

    private void speak(String text) {
        // Pre-increment makes the first id speech-1.
        speaking = "speech-" + (++utteranceCount);
        final Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        // QUEUE_FLUSH drops whatever the engine is saying, since this class keeps its own queue;
        // volume is passed per utterance, so a setVolume change applies from the next speech.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, speaking);
    }

    public float getPitch() {
        return pitch;
    }

    public synchronized void setPitch(float pitch) {
        this.pitch = pitch;
        if (textToSpeech != null) {
            textToSpeech.setPitch(pitch);
        }
    }

    public float getSpeed() {
        return speed;
    }

    public synchronized void setSpeed(float speed) {
        this.speed = speed;
        if (textToSpeech != null) {
            textToSpeech.setSpeechRate(speed);
        }
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Not pushed to the engine; speak reads it for each utterance.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }
}
