/*
 * Hands out media players, sound pools, recorders and engine clients that all feed one
 * application-wide mixer, which the static initializer creates only on Jelly Bean or later.
 * Without that mixer the factories return null, the state query reports unavailable and the
 * setters do nothing. Until switchMixer runs, players and pools are switchable wrappers kept in
 * two lists; switchMixer moves each onto the application mixer, gives players the bit extender
 * when 8-bit-only mode is on, and empties the lists, after which the factories build objects
 * directly on the mixer. The list and switch-flag work runs under the class lock.
 */
package jp.solveren.android.sdk.infrastructure.audio;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import jp.solveren.android.sdk.bindings.android.NicoAudioRecorder;
import jp.solveren.android.sdk.bindings.android.NicoMediaPlayer;
import jp.solveren.android.sdk.bindings.android.NicoMediaPlayerItf;
import jp.solveren.android.sdk.bindings.android.NicoSoundPool;
import jp.solveren.android.sdk.bindings.android.NicoSoundPoolItf;
import jp.solveren.android.sdk.bindings.android.SwitchableNicoMediaPlayer;
import jp.solveren.android.sdk.bindings.android.SwitchableNicoSoundPool;
import jp.solveren.android.sdk.bindings.unity.AudioListenerClient;
import jp.solveren.android.sdk.bindings.unity.FMODAudioClient;
import jp.solveren.android.sdk.domain.audio.AudioMixerReceiver;
import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.audio.decode.AudioDecodeBitExtender;
import jp.solveren.android.sdk.infrastructure.audio.mixer.MixerController;
import jp.solveren.android.sdk.infrastructure.audio.mixer.NativeAudioMixer;

public class AudioSystem {
    private static final String TAG = AudioSystem.class.getSimpleName();

    /** ミキサーの動作状態を表す定数クラス。 */
    public static final class MixerState {
        /**
         * ミキサーが動作状態の場合の値。
         */
        public static final int MIXER_ACTIVE = 1;

        /**
         * ミキサーが停止状態の場合の値。
         */
        public static final int MIXER_INACTIVE = 2;

        /**
         * ミキサーが利用できない場合の値。
         */
        public static final int MIXER_UNAVAILABLE = 3;

        /**
         * 定義されている全ての定数値を配列にして取得する。
         * @return 定義されてる全ての定数値
         */
        public static int[] values() {
            // Returns a copy so callers cannot alter the shared array.
            return VALUES.clone();
        }

        private static final int[] VALUES = {
                MIXER_ACTIVE,
                MIXER_INACTIVE,
                MIXER_UNAVAILABLE,
        };

        protected MixerState() {}
    }

    public static AudioListenerClient createAudioListenerClient() {
        // applicationMixer is null below Jelly Bean; the three client factories then return null
        // instead of a client.
        if (applicationMixer == null) {
            return null;
        }
        return new AudioListenerClient(applicationMixer);
    }

    public static FMODAudioClient createFMODAudioClient() {
        if (applicationMixer == null) {
            return null;
        }
        return new FMODAudioClient(applicationMixer);
    }

    public static NicoAudioRecorder createNicoAudioRecorder(Context context) {
        if (applicationMixer == null) {
            return null;
        }
        return new NicoAudioRecorder(context, applicationMixer);
    }

    public synchronized static NicoMediaPlayerItf createNicoMediaPlayer(Context context) {
        // Before the switch, every player is recorded so that switchMixer can move it onto the
        // application mixer.
        if (!mixerSwitched) {
            final SwitchableNicoMediaPlayer mediaPlayer = new SwitchableNicoMediaPlayer(context);
            mediaPlayers.add(mediaPlayer);
            return mediaPlayer;
        } else if (applicationMixer == null) {
            return null;
        }
        // Created lazily from the first context seen, then shared by every later player and by
        // switchMixer.
        if (decodeBitExtender == null) {
            decodeBitExtender = new AudioDecodeBitExtender(context);
        }
        // In 8-bit-only mode the extender is passed only when it reports itself available;
        // otherwise the player gets null for it, as in normal mode.
        if (audio8bitOnly && decodeBitExtender.isAvailable()) {
            return new NicoMediaPlayer(context, applicationMixer, decodeBitExtender);
        }
        return new NicoMediaPlayer(context, applicationMixer, null);
    }

    public synchronized static NicoSoundPoolItf createNicoSoundPool(Context context, int maxStreams) {
        // Same pattern as players: before the switch the pool is tracked for switchMixer, after it
        // the pool is built on the mixer, or null is returned without one.
        if (!mixerSwitched) {
            final SwitchableNicoSoundPool soundPool = new SwitchableNicoSoundPool(context, maxStreams);
            soundPools.add(soundPool);
            return soundPool;
        } else if (applicationMixer == null) {
            return null;
        }
        return new NicoSoundPool(context, maxStreams, applicationMixer);
    }

    /**
     * アプリケーションのミキサーの動作状態を取得する。
     * @return ミキサーの動作状態
     */
    public static int getApplicationMixerState() {
        // A null mixer maps to MIXER_UNAVAILABLE (3); otherwise isActive picks MIXER_ACTIVE (1) or
        // MIXER_INACTIVE (2).
        if (applicationMixer == null) {
            return MixerState.MIXER_UNAVAILABLE;
        } else if (applicationMixer.isActive()) {
            return MixerState.MIXER_ACTIVE;
        } else {
            return MixerState.MIXER_INACTIVE;
        }
    }

    public static boolean isAudio8bitOnly() {
        return audio8bitOnly;
    }

    public static boolean isMicrophoneSupported(Context context) {
        if (applicationMixer == null) {
            return false;
        }
        // Probes support by opening a throwaway recorder, reading whether it reached the
        // initialized state and releasing it at once; the null check above means
        // createNicoAudioRecorder returns a recorder here.
        final NicoAudioRecorder recorder = createNicoAudioRecorder(context);
        final boolean recorderState = recorder.isRecorderStateInitialized();
        recorder.release();
        return recorderState;
    }

    public static void onEnterBackground() {
        if (applicationMixer == null) {
            return;
        }
        applicationMixer.onEnterBackground();
    }

    public static void onEnterForeground() {
        if (applicationMixer == null) {
            return;
        }
        applicationMixer.onEnterForeground();
    }

    public synchronized static void release(final SwitchableNicoMediaPlayer mediaPlayer) {
        Logger.i(TAG, "release player mediaPlayers.size=" + mediaPlayers.size());
        // Drops the wrapper from the pending list so switchMixer will not move it; after the
        // switch the list is empty and this removes nothing.
        mediaPlayers.remove(mediaPlayer);
    }

    public synchronized static void release(final SwitchableNicoSoundPool soundPool) {
        Logger.i(TAG, "release pool soundPools.size=" + soundPools.size());
        soundPools.remove(soundPool);
    }

    public static void setApplicationVolume(float volume) {
        if (applicationMixer == null) {
            return;
        }
        applicationMixer.setApplicationVolume(volume);
    }

    public static void setAudio8bitOnly(boolean audio8bitOnly) {
        // Within this class the flag is read only by createNicoMediaPlayer and switchMixer.
        AudioSystem.audio8bitOnly = audio8bitOnly;
    }

    public static void setAudioMixerReceiver(AudioMixerReceiver receiver) {
        if (applicationMixer == null) {
            return;
        }
        applicationMixer.setReceiver(receiver);
    }

    synchronized public static void switchMixer(Context context) {
        // The flag is set before any work, so only the first call moves objects and later calls
        // return at once; nothing resets it.
        if (mixerSwitched) {
            return;
        }
        mixerSwitched = true;
        for (final SwitchableNicoMediaPlayer mediaPlayer : mediaPlayers) {
            // With 8-bit-only mode on, each pending player receives the shared extender before it
            // is moved onto the mixer.
            if (audio8bitOnly) {
                if (decodeBitExtender == null) {
                    decodeBitExtender = new AudioDecodeBitExtender(context);
                }
                mediaPlayer.setAudioDecodeBitExtender(decodeBitExtender);
            }
            mediaPlayer.switchMixer(applicationMixer);
        }
        // Cleared so the moved wrappers are no longer held here; from now on the factories stop
        // adding to these lists.
        mediaPlayers.clear();
        for (final SwitchableNicoSoundPool soundPool : soundPools) {
            soundPool.switchMixer(applicationMixer);
        }
        soundPools.clear();
        Logger.i(TAG, "AudioEngine switched to ours");
    }

    /**
     * Wrappers created before the switch, waiting for switchMixer; release removes entries early.
     */
    private final static List<SwitchableNicoMediaPlayer> mediaPlayers =
            new ArrayList<SwitchableNicoMediaPlayer>();
    private static final List<SwitchableNicoSoundPool> soundPools =
            new ArrayList<SwitchableNicoSoundPool>();

    private static boolean mixerSwitched;

    private static boolean audio8bitOnly = false;
    private static AudioDecodeBitExtender decodeBitExtender;

    private final static MixerController applicationMixer;
    static {
        // Built in the static initializer, so the mixer, and through NativeAudioMixer the native
        // library, is set up the first time this class is used; below Jelly Bean it stays null for
        // the whole process.
        applicationMixer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new MixerController(new NativeAudioMixer()) : null;
    }
}
