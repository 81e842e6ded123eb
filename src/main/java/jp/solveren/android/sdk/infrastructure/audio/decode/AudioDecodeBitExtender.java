package jp.solveren.android.sdk.infrastructure.audio.decode;

import android.content.Context;

/**
 * Widens 8-bit PCM, unsigned as WAV files hold it, to the 16-bit little-endian PCM that the mixer
 * plays. AudioSystem hands one out in 8-bit-only mode.
 */
public class AudioDecodeBitExtender {

    public AudioDecodeBitExtender(Context context) {
    }

    /** The widening is plain Java, so every device has it. */
    public boolean isAvailable() {
        return true;
    }

    public byte[] extend(byte[] pcm8) {
        byte[] pcm16 = new byte[pcm8.length * 2];
        for (int i = 0; i < pcm8.length; i++) {
            // The low byte stays 0 and the signed sample becomes the high byte: 0x80 gives 0,
            // which is silence. 0xFF gives 0x7F00, and 0x00 gives 0x8000.
            pcm16[2 * i + 1] = (byte) ((pcm8[i] & 0xff) - 128);
        }
        return pcm16;
    }
}
