package jp.solveren.android.sdk.infrastructure.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.ByteOrder;
import java.util.Arrays;

import jp.solveren.android.sdk.bindings.unity.AudioListenerClient;
import jp.solveren.android.sdk.bindings.unity.FMODAudioClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioClientsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Pulls all the client has queued, as the mixer would. */
    private static int drain(jp.solveren.android.sdk.infrastructure.audio.mixer.MixerTrack client, AudioFrame frame) {
        // Each pass asks for up to 4096 bytes; the loop ends at the first empty read.
        int total = 0;
        do {
            frame.reset(4096);
            client.getNextData(0, frame);
            total += frame.data.position();
        } while (frame.data.position() > 0);
        return total;
    }

    @Test
    public void enginesQueuePremixedAudioForTheMixer() throws Exception {
        AudioSystem.switchMixer(context);
        AudioSystem.onEnterForeground();
        AudioTesting mixed = new AudioTesting();
        AudioSystem.setAudioMixerReceiver(mixed);
        AudioListenerClient listener = AudioSystem.createAudioListenerClient();
        listener.setup(44100, 2);
        // 1024 stereo frames of 16-bit samples are 4096 bytes per update.
        float[] left = new float[1024];
        float[] right = new float[1024];
        Arrays.fill(left, 0.5f);
        Arrays.fill(right, -0.25f);
        AudioFrame frame = new AudioFrame();
        try {
            // Queued in the background, so that the mixer starts afresh and pulls them in order.
            AudioSystem.onEnterBackground();
            for (int i = 0; i < 10; i++) {
                listener.onUpdateAudioData(left, right);
            }
            AudioSystem.onEnterForeground();
            // 0.5 × 32767 = 16383.5, truncated to 16383.
            assertEquals(16383, mixed.peak(4));

            // With the mixer in the background nothing pulls: writing stops above 49149 bytes.
            AudioSystem.onEnterBackground();
            Thread.sleep(100);
            drain(listener, frame);
            for (int i = 0; i < 20; i++) {
                listener.onUpdateAudioData(left, right);
            }
            frame.reset(4);
            listener.getNextData(0, frame);
            frame.data.flip();
            frame.data.order(ByteOrder.nativeOrder());
            assertEquals(16383, frame.data.getShort(0));
            // −0.25 × 32767 = −8191.75, truncated toward zero.
            assertEquals(-8191, frame.data.getShort(2));
            // The 12 queued blocks, less the 4 bytes read just above.
            assertEquals(12 * 4096 - 4, drain(listener, frame));
            // Drained below 16383 bytes, it writes again.
            listener.onUpdateAudioData(left, new float[3]);
            listener.onUpdateAudioData(left, right);
            assertEquals(4096, drain(listener, frame));
        } finally {
            listener.release();
        }

        // The other engine's host reads 4096 bytes a block; its queue drops them from 32767 on.
        FMODAudioClient fmod = AudioSystem.createFMODAudioClient();
        fmod.setup();
        // A second client's setup fails, and its release leaves the first one running.
        FMODAudioClient second = AudioSystem.createFMODAudioClient();
        second.setup();
        second.release();
        try {
            Thread.sleep(400);
            int queued = drain(fmod, frame);
            // 32768 = 8 blocks of 4096; one more block may be in flight when the drain begins.
            assertTrue("queued " + queued, queued == 32768 || queued == 32768 + 4096);
        } finally {
            fmod.release();
            AudioSystem.onEnterForeground();
            AudioSystem.setAudioMixerReceiver(null);
        }
    }
}
