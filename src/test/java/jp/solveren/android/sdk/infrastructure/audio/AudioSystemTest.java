/*
 * Checks AudioSystem's one-way switch from platform sound objects to mixer-backed ones. Before the
 * switch, the factories return switchable wrappers. switchMixer then moves every wrapper not yet
 * released: loaded samples are reloaded into the mixer pool, and a playing player keeps its
 * position, looping and volume. After the switch, the factories return NicoSoundPool and
 * NicoMediaPlayer directly, and a second switch changes nothing. A @Before resets the private
 * static flag by reflection so that each test begins unswitched.
 */
package jp.solveren.android.sdk.infrastructure.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.solveren.android.sdk.bindings.android.NicoMediaPlayer;
import jp.solveren.android.sdk.bindings.android.NicoMediaPlayerItf;
import jp.solveren.android.sdk.bindings.android.NicoSoundPool;
import jp.solveren.android.sdk.bindings.android.NicoSoundPoolItf;
import jp.solveren.android.sdk.bindings.android.OnewayMixerSwitchable;
import jp.solveren.android.sdk.bindings.android.SwitchableNicoMediaPlayer;
import jp.solveren.android.sdk.bindings.android.SwitchableNicoSoundPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioSystemTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** The switch happens once a process; other tests in this JVM may have made it already. */
    @Before
    public void beforeTheSwitch() throws Exception {
        // Reflection is needed to reach the private field mixerSwitched; with null as the target,
        // setBoolean writes the static field. Without this reset, a switch made earlier in the JVM
        // would make the factories hand out non-switchable objects.
        Field switched = AudioSystem.class.getDeclaredField("mixerSwitched");
        switched.setAccessible(true);
        switched.setBoolean(null, false);
        // Foreground, so the mixer is active once the switch happens.
        AudioSystem.onEnterForeground();
    }

    @Test
    public void createsSwitchableObjectsAndReleaseDropsThem() throws Exception {
        String tone = AudioTesting.wave(context.getCacheDir(), "a.wav", 22050, 0, 100, 8000);
        NicoSoundPoolItf pool = AudioSystem.createNicoSoundPool(context, 4);
        NicoSoundPoolItf released = AudioSystem.createNicoSoundPool(context, 4);
        NicoMediaPlayerItf player = AudioSystem.createNicoMediaPlayer(context);
        assertTrue(pool instanceof SwitchableNicoSoundPool);
        assertTrue(player instanceof SwitchableNicoMediaPlayer);

        // Sample ids start from 1 in each pool.
        assertEquals(1, pool.load(tone));
        assertEquals(2, pool.load(tone));
        // Stream ids also start from 1 and do not depend on the sample id played.
        assertEquals(1, pool.play(2, 1f, 1f, 1, 0, 1f));
        assertEquals(2, pool.play(1, 1f, 1f, 1, 0, 1f));

        released.release();
        AudioSystem.switchMixer(context);
        assertTrue(((OnewayMixerSwitchable) pool).hasSwitched());
        // A wrapper released before the switch stays unswitched.
        assertFalse(((OnewayMixerSwitchable) released).hasSwitched());
        pool.release();
        player.release();
    }

    @Test
    public void switchMovesPoolsAndPlayersOntoTheMixerOnce() throws Exception {
        AudioTesting mixed = new AudioTesting();
        // Set before the switch so that the mixer's first blocks are measured.
        AudioSystem.setAudioMixerReceiver(mixed);
        // Silent for 3.5 s, then a tone: only a player that carried its position over sounds at once.
        String music = AudioTesting.wave(context.getCacheDir(), "m.wav", 22050, 3500, 1000, 12000);
        String tone = AudioTesting.wave(context.getCacheDir(), "t.wav", 22050, 0, 100, 8000);
        NicoSoundPoolItf pool = AudioSystem.createNicoSoundPool(context, 4);
        List<String> loads = new CopyOnWriteArrayList<>();
        pool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
            assertEquals(pool, soundPool);
            loads.add(sampleId + ":" + status);
        });
        pool.load(tone);
        int kept = pool.load(tone);
        // Leaves only the kept sample to carry over.
        pool.unload(1);
        // Robolectric's shadow player needs media info for the data source: 4500 ms long, with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(4500, 0));
        NicoMediaPlayerItf player = AudioSystem.createNicoMediaPlayer(context);
        player.setDataSource(music);
        player.prepare();
        // Seeks to where the tone starts, after 3.5 s of silence.
        player.seekTo(3500);
        player.setLooping(true);
        player.setVolume(0.5f, 0.5f);
        player.start();
        shadowOf(Looper.getMainLooper()).idle(); // Android's player seeks on its looper
        try {
            AudioSystem.switchMixer(context);
            // Waits up to 5 s, 100 polls of 50 ms, for the reload to report.
            for (int i = 0; i < 100 && loads.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // The kept sample was reloaded as the new pool's first; the listener hears the caller's id.
            assertEquals(List.of(kept + ":0"), loads);
            assertTrue(player.isPlaying());
            assertTrue(player.isLooping());
            int peak = mixed.peak(4);
            // Volume 0.5 on amplitude 12000 bounds the peak at 6000; a peak above 5000 shows the
            // tone, reached only if the player resumed at 3500 ms rather than at 0.
            assertTrue("peak " + peak, peak > 5000 && peak <= 6000);

            // Created after the switch, so the factory returns the mixer classes directly.
            NicoSoundPoolItf later = AudioSystem.createNicoSoundPool(context, 1);
            later.release();
            assertTrue(later instanceof NicoSoundPool);
            assertTrue(AudioSystem.createNicoMediaPlayer(context) instanceof NicoMediaPlayer);
            AudioSystem.switchMixer(context);
            Thread.sleep(100);
            // The second switch reloaded nothing, so there is still only the one load.
            assertEquals(1, loads.size());
        } finally {
            AudioSystem.setAudioMixerReceiver(null);
            pool.release();
            player.release();
        }
    }
}
