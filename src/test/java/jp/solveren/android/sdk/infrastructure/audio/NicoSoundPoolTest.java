/*
 * Loads, plays and controls streams in a two-stream NicoSoundPool and judges each call by the peak
 * level of the mixed output. Loads report through the listener with a status of 0 for success or
 * -1 for a file that is not audio. The steps cover volume, pause, resume, autoPause and
 * autoResume, eviction by priority, rate limits, ending a loop, unloading, and release.
 * assertLevel takes the 8000 tone amplitude times the expected volume.
 */
package jp.solveren.android.sdk.infrastructure.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.solveren.android.sdk.bindings.android.NicoSoundPool;
import jp.solveren.android.sdk.bindings.android.NicoSoundPoolItf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NicoSoundPoolTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AudioTesting mixed = new AudioTesting();

    private void assertLevel(int level) throws InterruptedException {
        int peak = mixed.peak(4);
        // Accepts a peak in (90% of level, level]; for level 2000 that is 1801 to 2000, since 2000
        // * 9 / 10 is 1800.
        assertTrue("peak " + peak + ", not " + level, peak <= level && peak > level * 9 / 10);
    }

    @Test
    public void decodesPlaysEvictsAndControlsStreams() throws Exception {
        AudioSystem.switchMixer(context);
        AudioSystem.onEnterForeground();
        AudioSystem.setAudioMixerReceiver(mixed);
        String tone = AudioTesting.wave(context.getCacheDir(), "p.wav", 22050, 0, 1000, 8000);
        // A file that cannot decode still gets a sample id, but its load reports status -1.
        File notes = new File(context.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("not a sound".getBytes());
        }
        NicoSoundPoolItf pool = AudioSystem.createNicoSoundPool(context, 2);
        assertTrue(pool instanceof NicoSoundPool);
        BlockingQueue<String> loads = new LinkedBlockingQueue<>();
        pool.setOnLoadCompleteListener((soundPool, sampleId, status) -> loads.add(sampleId + ":" + status));
        try {
            assertEquals(1, pool.load(tone));
            assertEquals(2, pool.load(notes.getPath()));
            assertEquals("1:0", loads.poll(5, TimeUnit.SECONDS));
            assertEquals("2:-1", loads.poll(5, TimeUnit.SECONDS));
            // Play on a sample that failed to load returns 0 and starts no stream.
            assertEquals(0, pool.play(2, 1f, 1f, 1, 0, 1f));

            // A loop of -1 repeats until stopped.
            int a = pool.play(1, 1f, 1f, 1, -1, 1f);
            assertLevel(8000);
            pool.setVolume(a, 0.25f, 0.25f);
            // 0.25 × 8000 = 2000.
            assertLevel(2000);
            pool.pause(a);
            assertEquals(0, mixed.peak(4));
            pool.resume(a);
            assertLevel(2000);
            pool.autoPause();
            assertEquals(0, mixed.peak(4));
            pool.autoResume();
            assertLevel(2000);
            pool.stop(a);
            assertEquals(0, mixed.peak(4));

            // Full at two: a lower priority is refused, an equal one evicts the oldest lowest.
            int b = pool.play(1, 0f, 0f, 2, -1, 1f);
            // A priority below those of the streams already held is refused with 0 and evicts
            // nothing.
            assertEquals(0, pool.play(1, 1f, 1f, 0, -1, 1f));
            int c = pool.play(1, 0.5f, 0.5f, 1, -1, 1f);
            // Stream ids grow with each play.
            assertTrue(c > b);
            // Half volume on 8000; b is silent at volume 0, so only c sounds.
            assertLevel(4000);
            pool.setPriority(b, 0);
            pool.play(1, 0f, 0f, 1, -1, 1f); // evicts b, now the lowest, and not c
            // c still sounds at 4000, and the new stream is silent.
            assertLevel(4000);

            // A rate below SoundPool's range is held to half speed: the mixer goes on.
            pool.setRate(c, -1f);
            assertLevel(4000);

            // Twice as fast and no more loops: the 1 s sample ends within half a second.
            pool.setRate(c, 2f);
            pool.setLoop(c, 0);
            // Twenty-four blocks let the sped-up last pass run out.
            mixed.peak(24);
            assertEquals(0, mixed.peak(4));

            pool.unload(1);
            // Unloaded samples can no longer be played.
            assertEquals(0, pool.play(1, 1f, 1f, 1, 0, 1f));
            // Ids are not reused: the next load gets 3, not 1.
            assertEquals(3, pool.load(tone));
            assertEquals("3:0", loads.poll(5, TimeUnit.SECONDS));
        } finally {
            pool.release();
            AudioSystem.setAudioMixerReceiver(null);
        }
        // Once the pool is released, play returns 0 even for a loaded sample.
        assertEquals(0, pool.play(3, 1f, 1f, 1, 0, 1f));
    }
}
