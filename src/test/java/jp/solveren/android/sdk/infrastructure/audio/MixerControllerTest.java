/*
 * Plays a looping 16000-amplitude tone through the application mixer and checks the blocks handed
 * to the receiver: their peak level, their byte size, scaling by application volume, and that no
 * blocks come while the app is in the background. The receiver also keeps an extra reference to
 * the first block, showing that a NativeBuffer stays readable after the callback until its own
 * release.
 */
package jp.solveren.android.sdk.infrastructure.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.atomic.AtomicReference;

import jp.solveren.android.sdk.bindings.android.NicoMediaPlayerItf;
import jp.solveren.android.sdk.infrastructure.memory.NativeBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MixerControllerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void mixesToTheReceiverAndFollowsVolumeAndBackground() throws Exception {
        AudioSystem.switchMixer(context);
        AudioSystem.onEnterForeground();
        AudioTesting mixed = new AudioTesting();
        AtomicReference<NativeBuffer> kept = new AtomicReference<>();
        AudioSystem.setAudioMixerReceiver(buffer -> {
            // Keeps the first block past the call with a reference of its own.
            if (kept.get() == null) {
                ((NativeBuffer) buffer).incrementReferenceCount();
                // The reference count is raised before the buffer is stored, so the mixer's own
                // release after onMixed does not free it.
                kept.set((NativeBuffer) buffer);
            }
            mixed.onMixed(buffer);
        });
        NicoMediaPlayerItf player = AudioSystem.createNicoMediaPlayer(context);
        player.setDataSource(AudioTesting.wave(context.getCacheDir(), "v.wav", 44100, 0, 500, 16000));
        player.prepare();
        player.setLooping(true);
        player.start();
        try {
            assertEquals(AudioSystem.MixerState.MIXER_ACTIVE, AudioSystem.getApplicationMixerState());
            int peak = mixed.peak(4);
            // Full volume leaves the 16000 amplitude nearly whole: the peak must fall in (15000,
            // 16000].
            assertTrue("peak " + peak, peak > 15000 && peak <= 16000);
            // 1024 frames × 2 channels × 2 bytes per 16-bit sample = 4096 bytes.
            assertEquals(1024 * 2 * 2, kept.get().getSize());
            kept.get().release();
            // Size drops to 0 once the extra reference is released.
            assertEquals(0, kept.get().getSize());

            AudioSystem.setApplicationVolume(0.5f);
            peak = mixed.peak(4);
            // Half volume halves 16000 to at most 8000.
            assertTrue("peak " + peak, peak > 7500 && peak <= 8000);
            AudioSystem.setApplicationVolume(1f);

            AudioSystem.onEnterBackground();
            assertEquals(AudioSystem.MixerState.MIXER_INACTIVE, AudioSystem.getApplicationMixerState());
            // blocks waits 80 ms and then counts for 150 ms; in the background the mixer puts out
            // no blocks at all.
            assertEquals(0, mixed.blocks(150));
            AudioSystem.onEnterForeground();
            assertEquals(AudioSystem.MixerState.MIXER_ACTIVE, AudioSystem.getApplicationMixerState());
            assertTrue(mixed.peak(4) > 15000);

            assertTrue(AudioSystem.isMicrophoneSupported(context));
        } finally {
            player.release();
            AudioSystem.setAudioMixerReceiver(null);
        }
    }
}
