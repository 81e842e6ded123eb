/*
 * Writes short WAV files into the host's cache directory, then drives the audio layer in order. It
 * first plays through a sound pool and media player made by AudioSystem, then installs a receiver
 * that tallies the mixed PCM blocks, and then switches to the application mixer. After the switch
 * it feeds the two engine audio clients and moves the app to the background and back. Latches and
 * sleeps give the asynchronous load callbacks and the mixer output time to arrive before each
 * printout. The receiver is cleared before the player and pools are released.
 */
import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jp.solveren.android.sdk.bindings.android.NicoMediaPlayerItf;
import jp.solveren.android.sdk.bindings.android.NicoSoundPoolItf;
import jp.solveren.android.sdk.bindings.unity.AudioListenerClient;
import jp.solveren.android.sdk.bindings.unity.FMODAudioClient;
import jp.solveren.android.sdk.infrastructure.audio.AudioSystem;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio, as the engine's sound code uses it: pools and players on Android's own, the switch to the
 * application mixer, the mixer's output, and the engines' audio clients. The native base (the
 * library load and its buffers) is reached through the mixer.
 */
class AudioExample {

    /** A 16-bit mono PCM WAV file of a 440 Hz tone. */
    static File writeWave(File dir, String name, int rate, int millis) throws IOException {
        // Counts samples in the single channel: 22050 Hz for 500 ms gives 22050 * 500 / 1000 =
        // 11025 frames. The product rate * millis is int arithmetic, so it overflows past about
        // 2.1 billion.
        int frames = rate * millis / 1000;
        // The 44-byte canonical WAV header plus 2 bytes per 16-bit mono frame, so 11025 frames
        // make 22094 bytes. WAV fields are little-endian.
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, which is 36 + data bytes. The fields that
        // follow are: fmt chunk length 16, PCM format 1, one channel, sample rate, byte rate rate
        // * 2, block align 2, 16 bits per sample, and the data chunk length.
        wav.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // The peak of 12000 stays inside the short range of ±32767, so the tone never clips.
            // The value i / rate is the time in seconds.
            wav.putShort((short) (12000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The backing array is exactly the file: it was allocated to the header plus data
            // size, and every byte has been put.
            out.write(wav.array());
        }
        return file;
    }

    /**
     * Maps the mixer state number to a label by array index, with 0 shown as "?". Any value
     * outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    private static String state() {
        return new String[] {"?", "ACTIVE", "INACTIVE", "UNAVAILABLE"}[AudioSystem.getApplicationMixerState()];
    }

    static void run(Activity host) throws Exception {
        // The tone lasts 0.5 s at 22050 Hz and the music 4 s at 44100 Hz. The 4000 ms matches the
        // duration registered with ShadowMediaPlayer below.
        String tone = writeWave(host.getCacheDir(), "tone.wav", 22050, 500).getPath();
        String music = writeWave(host.getCacheDir(), "music.wav", 44100, 4000).getPath();
        // Text rather than audio, used later to make a load on the mixer pool report its status
        // for a non-sound file.
        File notAudio = new File(host.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notAudio)) {
            out.write("not a sound".getBytes());
        }
        Example.say("audio: mixer state at start " + state());

        // Before the switch: Android's own pool and player.
        NicoSoundPoolItf pool = AudioSystem.createNicoSoundPool(host, 4);
        // Counted down by the load listener. The switch's reload is awaited on this latch further
        // down.
        CountDownLatch reloaded = new CountDownLatch(1);
        pool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
            Example.say("audio: pool load complete: sample " + sampleId + " status " + status);
            reloaded.countDown();
        });
        int sample = pool.load(tone);
        Example.say("audio: " + pool.getClass().getSimpleName() + " loaded tone.wav as sample " + sample
                + ", played it as stream " + pool.play(sample, 1f, 1f, 1, 0, 1f));
        // Registers a 4000 ms duration with no preparation delay for this path with Robolectric's
        // media player shadow, so the player can take this data source and prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(4000, 0));
        NicoMediaPlayerItf player = AudioSystem.createNicoMediaPlayer(host);
        player.setDataSource(music);
        player.prepare();
        player.setLooping(true);
        player.setVolume(0.5f, 0.5f);
        // Seeks to 2000 ms, half of the 4000 ms registered duration.
        player.seekTo(2000);
        player.start();
        org.robolectric.Shadows.shadowOf(host.getMainLooper()).idle(); // Android's player seeks on its looper
        Example.say("audio: " + player.getClass().getSimpleName() + " plays music.wav from 2 s: " + player.isPlaying());

        AtomicInteger blocks = new AtomicInteger();
        AtomicLong bytes = new AtomicLong();
        AtomicInteger peak = new AtomicInteger();
        // For each block, copies its bytes into a native-order buffer and reads capacity / 2
        // shorts, so an odd trailing byte is ignored. It keeps the largest absolute sample, the
        // block count and the byte total. Atomics let this thread read the tallies whichever
        // thread calls the receiver.
        AudioSystem.setAudioMixerReceiver(buffer -> {
            ByteBuffer pcm = ByteBuffer.allocate(buffer.getSize()).order(ByteOrder.nativeOrder());
            buffer.copyTo(pcm);
            for (int i = 0; i < pcm.capacity() / 2; i++) {
                peak.accumulateAndGet(Math.abs(pcm.getShort(i * 2)), Math::max);
            }
            blocks.incrementAndGet();
            bytes.addAndGet(buffer.getSize());
        });

        // The switch moves both onto the mixer; the pool reloads its sample under the same id.
        AudioSystem.switchMixer(host);
        // The boolean result is ignored, so if no reload callback arrives the run just goes on
        // after 5 s.
        reloaded.await(5, TimeUnit.SECONDS);
        Example.say("audio: switched; player still playing: " + player.isPlaying() + ", looping: "
                + player.isLooping() + "; mixer state " + state());
        Example.say("audio: pool plays sample " + sample + " on the mixer as stream "
                + pool.play(sample, 1f, 0.5f, 1, 0, 1.5f));
        // At 44100 Hz with 16-bit stereo the mixer produces 176400 bytes per second, so about
        // 52920 bytes could arrive in these 300 ms.
        Thread.sleep(300);
        Example.say("audio: receiver got " + blocks.get() + " mixed blocks, " + bytes.get()
                + " bytes (16-bit stereo, 44100 Hz), peak " + peak.get());
        NicoSoundPoolItf mixerPool = AudioSystem.createNicoSoundPool(host, 2);
        // Counted down whatever the status is, so the await only waits for the callback and the
        // status is read from the printout.
        CountDownLatch failed = new CountDownLatch(1);
        mixerPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
            Example.say("audio: " + soundPool.getClass().getSimpleName() + " load of sample " + sampleId
                    + " (notes.txt) status " + status);
            failed.countDown();
        });
        mixerPool.load(notAudio.getPath());
        failed.await(5, TimeUnit.SECONDS);

        // The engines' audio clients feed the mixer as a premixed source.
        AudioListenerClient listener = AudioSystem.createAudioListenerClient();
        // Set up for 44100 Hz stereo, matching the rate used to build the 220 Hz wave below. Both
        // channels carry the same samples scaled to ±0.5.
        listener.setup(44100, 2);
        float[] left = new float[1024];
        float[] right = new float[1024];
        for (int i = 0; i < left.length; i++) {
            left[i] = right[i] = (float) Math.sin(2 * Math.PI * 220 * i / 44100) / 2;
        }
        listener.onUpdateAudioData(left, right);
        Example.say("audio: AudioListenerClient needs " + listener.getNumberOfRequiredAudioSamples(0.1f)
                + " samples for 0.1 s; handed 1024 stereo samples");
        listener.release();
        FMODAudioClient fmod = AudioSystem.createFMODAudioClient();
        fmod.setup();
        // Gives the client time to register before its rate and channel count are read.
        Thread.sleep(100);
        Example.say("audio: FMODAudioClient registered at " + fmod.getSampleRate() + " Hz, "
                + fmod.getChannelCount() + " channels");
        fmod.release();

        // The volume is halved before the background and foreground calls. The mixer state is
        // printed after each call.
        AudioSystem.setApplicationVolume(0.5f);
        AudioSystem.onEnterBackground();
        Example.say("audio: in the background the mixer is " + state());
        AudioSystem.onEnterForeground();
        Example.say("audio: in the foreground the mixer is " + state() + "; microphone supported: "
                + AudioSystem.isMicrophoneSupported(host));

        // Cleared first so the lambda stops receiving blocks before the player and pools go away.
        AudioSystem.setAudioMixerReceiver(null);
        player.release();
        pool.release();
        mixerPool.release();
    }
}
