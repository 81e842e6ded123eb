package jp.solveren.android.sdk.infrastructure.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.solveren.android.sdk.domain.audio.AudioMixerReceiver;
import jp.solveren.android.sdk.infrastructure.memory.CopyableBuffer;

/** WAV files to decode, and a receiver that measures what the application mixer puts out. */
class AudioTesting implements AudioMixerReceiver {
    private int peak;
    private int blocks;

    /** 16-bit mono WAV: silenceMillis of silence, then toneMillis of a 440 Hz tone of this amplitude. */
    static String wave(File dir, String name, int rate, int silenceMillis, int toneMillis, int amplitude)
            throws IOException {
        // For example, 22050 Hz with 100 ms of tone gives 2205 frames, or 4410 data bytes.
        int silence = rate * silenceMillis / 1000, frames = silence + rate * toneMillis / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // 44-byte header: the RIFF size counts everything after its own 8 bytes (36 + data). Byte
        // rate is rate × 2 and block align is 2 for 16-bit mono.
        wav.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // The cast truncates toward zero, so samples stay within ±amplitude.
            wav.putShort(i < silence ? 0 : (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file.getPath();
    }

    @Override
    public synchronized void onMixed(CopyableBuffer buffer) {
        // The mixer's output is read as 16-bit samples in native byte order.
        ByteBuffer pcm = ByteBuffer.allocate(buffer.getSize()).order(ByteOrder.nativeOrder());
        buffer.copyTo(pcm);
        for (int i = 0; i < pcm.capacity(); i += 2) {
            peak = Math.max(peak, Math.abs(pcm.getShort(i)));
        }
        blocks++;
        // Wakes await, which counts blocks.
        notifyAll();
    }

    private synchronized void await(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // On timeout this returns without failing, so the caller just sees fewer blocks.
        for (int until = blocks + count; blocks < until && System.currentTimeMillis() < deadline; ) {
            wait(100);
        }
    }

    /** Lets two blocks pass for a change to settle, then returns the loudest sample of the next ones. */
    int peak(int count) throws InterruptedException {
        // Blocks mixed before a change took effect are skipped, so they do not count toward the
        // peak.
        await(2);
        synchronized (this) {
            peak = 0;
        }
        await(count);
        synchronized (this) {
            return peak;
        }
    }

    /** The blocks mixed during millis. */
    int blocks(long millis) throws InterruptedException {
        Thread.sleep(80);
        int before;
        synchronized (this) {
            before = blocks;
        }
        Thread.sleep(millis);
        synchronized (this) {
            return blocks - before;
        }
    }
}
