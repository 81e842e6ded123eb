/*
 * Wraps a media player that starts out as an AndroidMediaPlayer and can be moved once onto a
 * mixer-backed NicoMediaPlayer. Every call is forwarded to currentPlayer under a single lock. The
 * setup calls also record the data source, looping, volume, position and lifecycle state in a
 * PlaybackSnapshot. switchMixer uses that snapshot, plus values it reads from the Android player
 * at that moment, to replay the setup on the new player so playback continues where it was. Once
 * switched is set, later switch requests return false.
 */
package jp.solveren.android.sdk.bindings.android;

import android.content.Context;

import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.audio.AudioSystem;
import jp.solveren.android.sdk.infrastructure.audio.decode.AudioDecodeBitExtender;
import jp.solveren.android.sdk.infrastructure.audio.mixer.MixerController;

public class SwitchableNicoMediaPlayer implements NicoMediaPlayerItf, OnewayMixerSwitchable {

    /**
     * The setup the new player is brought back to after a switch; wasPlaying is filled in only by
     * switchMixer.
     */
    private final class PlaybackSnapshot {
        public int position;
        public PlayerState state;
        public boolean wasPlaying;
        public float volumeLeft;
        public float volumeRight;
        public boolean looping;
        public String dataSource;
    }

    /**
     * Lifecycle steps recorded by the setters; switchMixer uses them to decide how much setup to
     * replay.
     */
    enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARED,
        STOPPED,
        RELEASED
    }


    private static final String TAG = "SwitchableNicoMediaPlayer";
    private final AndroidMediaPlayer androidPlayer;
    private final Context context;
    /**
     * Every call is forwarded to this player; only switchMixer replaces it, and it does so under
     * lock.
     */
    private NicoMediaPlayerItf currentPlayer;
    /**
     * Read only when switchMixer builds the NicoMediaPlayer, so a value set after the switch never
     * reaches it.
     */
    private AudioDecodeBitExtender audioDecodeBitExtender;
    private boolean switched;
    private final Object lock = new Object();
    private final PlaybackSnapshot playbackState;

    public SwitchableNicoMediaPlayer(Context context) {
        this.context = context;
        androidPlayer = new AndroidMediaPlayer(context);
        currentPlayer = androidPlayer;
        playbackState = new PlaybackSnapshot();

        // The defaults match a fresh player, so a switch that happens before any setter replays
        // full volume and no looping.
        playbackState.looping = false;
        playbackState.volumeLeft = 1.0F;
        playbackState.volumeRight = 1.0F;
        playbackState.state = PlayerState.IDLE;
        playbackState.position = 0;
        playbackState.dataSource = null;

    }

    @Override
    public boolean hasSwitched() {
        return switched;
    }

    @Override
    public boolean isLooping() {
        synchronized (lock) {
            // State queries read the live player, not the snapshot.
            return currentPlayer.isLooping();
        }
    }

    @Override
    public boolean isPlaying() {
        synchronized (lock) {
            return currentPlayer.isPlaying();
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            currentPlayer.pause();
        }
    }

    @Override
    public void prepare() {
        synchronized (lock) {
            currentPlayer.prepare();
            playbackState.state = PlayerState.PREPARED;
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            currentPlayer.release();
            playbackState.state = PlayerState.RELEASED;
            AudioSystem.release(this);
        }
    }

    @Override
    public void seekTo(int msec) {
        synchronized (lock) {
            currentPlayer.seekTo(msec);
            playbackState.position = msec;
        }
    }

    public void setAudioDecodeBitExtender(AudioDecodeBitExtender audioDecodeBitExtender) {
        this.audioDecodeBitExtender = audioDecodeBitExtender;
    }

    @Override
    public void setDataSource(String path) {
        synchronized (lock) {
            currentPlayer.setDataSource(path);
            playbackState.dataSource = path;
            // Setting a source records INITIALIZED, so a switch at this point replays the source
            // without calling prepare.
            playbackState.state = PlayerState.INITIALIZED;
        }
    }

    @Override
    public void setLooping(boolean looping) {
        synchronized (lock) {
            currentPlayer.setLooping(looping);
            playbackState.looping = looping;
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        synchronized (lock) {
            currentPlayer.setVolume(leftVolume, rightVolume);
            playbackState.volumeLeft = leftVolume;
            playbackState.volumeRight = rightVolume;
        }
    }

    @Override
    public void start() {
        synchronized (lock) {
            Logger.i(TAG, "start currentPlayer=" + currentPlayer.getClass().getCanonicalName());
            currentPlayer.start();
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            currentPlayer.stop();
            playbackState.state = PlayerState.STOPPED;
        }
    }

    @Override
    public boolean switchMixer(MixerController mixer) {
        // Checked before the lock is taken, so only the first call does any work.
        if(hasSwitched())
            return false;
        synchronized(lock) 
        {
        // In the STOPPED or RELEASED state nothing is captured or rebuilt and currentPlayer stays
        // the Android player, but the wrapper is still marked as switched below.
        if(playbackState.state != PlayerState.STOPPED && playbackState.state != PlayerState.RELEASED) {
        // Capture the Android player's state, then rebuild it on a mixer-backed player
        playbackState.wasPlaying = androidPlayer.isPlaying();
        // wasPlaying is read just before this pause, because afterwards isPlaying would report
        // false.
        androidPlayer.pause();
        playbackState.looping = androidPlayer.isLooping();
        playbackState.position = androidPlayer.getCurrentPosition();
        androidPlayer.stop();
        // From here on androidPlayer is no longer used; every later call goes to the new
        // currentPlayer.
        androidPlayer.release();
        currentPlayer = new NicoMediaPlayer(context, mixer, audioDecodeBitExtender);

        switch(playbackState.state) {
        // A prepared player is rebuilt in MediaPlayer order: source, prepare, then seek, looping
        // and volume, and start only if it was playing when the switch began.
        case PREPARED:
            currentPlayer.setDataSource(playbackState.dataSource);
            currentPlayer.prepare();
            // Both players take the position in milliseconds.
            currentPlayer.seekTo(playbackState.position);
            currentPlayer.setLooping(playbackState.looping);
            currentPlayer.setVolume(playbackState.volumeLeft, playbackState.volumeRight);
            if(playbackState.wasPlaying)
                currentPlayer.start();
            
            break;

        // An initialized player gets its source and settings but is left unprepared, so the
        // caller's next prepare finishes the setup.
        case INITIALIZED:
            currentPlayer.setDataSource(playbackState.dataSource);
            currentPlayer.setLooping(playbackState.looping);
            currentPlayer.setVolume(playbackState.volumeLeft, playbackState.volumeRight);
            break;

        // IDLE has no source to replay, so the new player is left empty.
        default:
            break;
        }
        }
        }
        switched = true;
        return true;
    }
}
