/*
 * Plays a WAV file through the mixer-backed NicoMediaPlayer and judges each step by the peak of
 * the mixed output: silence at the start, the tone after a seek, halved by volume, silence and a
 * stopped state after the end, and continued playing when looping. Every mixed.peak call lets two
 * blocks settle before measuring, so each assert reflects the call just before it.
 */
package jp.solveren.android.sdk.infrastructure.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import jp.solveren.android.sdk.bindings.android.NicoMediaPlayer;
import jp.solveren.android.sdk.bindings.android.NicoMediaPlayerItf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NicoMediaPlayerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void playsItsDecodedSourceWithSeekVolumeAndLooping() throws Exception {
        AudioSystem.switchMixer(context);
        AudioSystem.onEnterForeground();
        AudioTesting mixed = new AudioTesting();
        AudioSystem.setAudioMixerReceiver(mixed);
        // One second of silence, then 0.3 s of tone.
        String music = AudioTesting.wave(context.getCacheDir(), "s.wav", 22050, 1000, 300, 10000);
        NicoMediaPlayerItf player = AudioSystem.createNicoMediaPlayer(context);
        // The switch has already happened, so the factory returns the direct class.
        assertTrue(player instanceof NicoMediaPlayer);
        try {
            player.setDataSource(music);
            player.prepare();
            player.start();
            assertTrue(player.isPlaying());
            // The first second of the file is silent.
            assertEquals(0, mixed.peak(4));
            // Seeking to 1000 ms reaches the 10000-amplitude tone.
            player.seekTo(1000);
            int peak = mixed.peak(4);
            assertTrue("peak " + peak, peak > 9000 && peak <= 10000);
            player.setVolume(0.5f, 0.5f);
            // A second seek restarts the tone, so it is still sounding while the halved volume is
            // measured.
            player.seekTo(1000);
            peak = mixed.peak(4);
            assertTrue("peak " + peak, peak > 4500 && peak <= 5000);

            // Twelve more blocks carry playback past the tone's end, so without looping the player
            // stops by itself.
            mixed.peak(12); // past the tone's end
            assertFalse(player.isPlaying());
            assertEquals(0, mixed.peak(4));

            player.setLooping(true);
            player.start();
            // 1200 ms is 100 ms before the end, so the ten blocks that follow cross the end; the
            // player still plays only because it loops.
            player.seekTo(1200);
            mixed.peak(10);
            assertTrue(player.isPlaying());
            player.stop();
            assertFalse(player.isPlaying());
        } finally {
            player.release();
            AudioSystem.setAudioMixerReceiver(null);
        }
    }
}
