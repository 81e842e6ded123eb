/*
 * Requests wait in an unbounded blocking queue until start has run the loader's thread, which
 * takes them in order, decodes each through decode, and calls the listener with the sample or a
 * failure, so listener callbacks run on that thread. shutdown interrupts the thread, and the
 * InterruptedException from take ends the loop; requests still queued are then dropped. decode
 * reads the whole file into memory, parses it itself when it begins with RIFF and WAVE tags, and
 * otherwise opens the path again through MediaExtractor and MediaCodec.
 */
package jp.solveren.android.sdk.infrastructure.audio.decode;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.audio.playback.DecodedSample;

/**
 * Decodes queued sound files to PCM, one after another on its own thread, and reports each result
 * to its listener. A path that does not start with "/" names an asset. PCM WAV files are read
 * here; other files go through Android's decoder.
 */
public class AudioDecodeLoader {
    private static final String TAG = AudioDecodeLoader.class.getSimpleName();
    /**
     * Chunk ids are compared with ints read little-endian from the file, so each constant is its
     * four tag bytes taken in that order.
     */
    private static final int RIFF = 0x46464952, WAVE = 0x45564157, FMT = 0x20746d66, DATA = 0x61746164;

    private final Context context;
    private final DecodeListener listener;
    private final BlockingQueue<DecodeRequest> requests = new LinkedBlockingQueue<>();
    /**
     * Runs the private run loop; a Thread can be started only once, so start must be called only
     * once.
     */
    private final Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            AudioDecodeLoader.this.run();
        }
    }, TAG);
    /**
     * Made on the first 8-bit-only request and reused for later ones; stays null while no such
     * request has come.
     */
    private AudioDecodeBitExtender bitExtender;

    public AudioDecodeLoader(Context context, DecodeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        thread.start();
    }

    public void enqueue(DecodeRequest request) {
        requests.add(request);
    }

    /**
     * Requests still in the queue are never decoded and their listener calls never come.
     */
    public void shutdown() {
        thread.interrupt();
    }

    private void run() {
        try {
            while (true) {
                DecodeRequest request = requests.take();
                AudioDecodeBitExtender extender = null;
                // Without this flag the extender stays null, and decodeWave then rejects 8-bit
                // data.
                if (request.isAudio8bitOnly()) {
                    if (bitExtender == null) {
                        bitExtender = new AudioDecodeBitExtender(context);
                    }
                    // An extender that reports itself unavailable is treated as none.
                    extender = bitExtender.isAvailable() ? bitExtender : null;
                }
                DecodedSample sample = decode(context, request.getPath(), extender);
                if (sample != null) {
                    listener.onDecodeComplete(request, sample);
                } else {
                    listener.onDecodeFailed(request);
                }
            }
        } catch (InterruptedException e) {
            Logger.d(TAG, "shut down");
        }
    }

    /**
     * Returns the file's sound as 16-bit PCM, or null when it can't be read or decoded. 8-bit PCM
     * WAV is read only with a bit extender.
     */
    public static DecodedSample decode(Context context, String path, AudioDecodeBitExtender extender) {
        ByteBuffer file;
        // A leading "/" marks a file system path; anything else is opened from the assets.
        // try-with-resources closes the stream on both paths.
        try (InputStream in = path.startsWith("/") ? new FileInputStream(path) : context.getAssets().open(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                bytes.write(chunk, 0, n);
            }
            // RIFF fields are little-endian, and every absolute getInt and getShort below relies
            // on this order.
            file = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            Logger.e(TAG, "can't read " + path, e);
            return null;
        }
        // The first 12 bytes hold the RIFF tag, the overall size and the WAVE tag; shorter files
        // or other tags go to the codec.
        if (file.limit() >= 12 && file.getInt(0) == RIFF && file.getInt(8) == WAVE) {
            return decodeWave(file, extender);
        }
        return decodeWithCodec(context, path);
    }

    private static DecodedSample decodeWave(ByteBuffer file, AudioDecodeBitExtender extender) {
        int format = 0, channels = 0, rate = 0, bits = 0;
        // Each chunk is an 8-byte header, id then body size, followed by the body; the walk ends
        // when fewer than 8 bytes remain, returning null if no data chunk was met.
        for (int at = 12; at + 8 <= file.limit(); ) {
            int id = file.getInt(at), size = file.getInt(at + 4), body = at + 8;
            // Body offsets: format tag at 0, channels at 2, sample rate at 4, bits per sample at
            // 14. A fmt body shorter than 16 bytes is skipped, leaving zeros that make the data
            // chunk rejected.
            if (id == FMT && body + 16 <= file.limit()) {
                format = file.getShort(body);
                channels = file.getShort(body + 2);
                rate = file.getInt(body + 4);
                bits = file.getShort(body + 14);
            } else if (id == DATA) {
                // The fields must come from a fmt chunk met earlier; a data chunk before fmt sees
                // format 0 and is refused.
                if (format != 1 || channels < 1 || channels > 2 || (bits != 16 && (bits != 8 || extender == null))) {
                    Logger.w(TAG, "unsupported WAV: format " + format + ", " + channels + " channels, " + bits + " bits");
                    return null;
                }
                // The declared size is capped to the bytes present, so a data chunk claiming 10000
                // bytes with 4000 left in the file yields 4000 bytes.
                byte[] pcm = new byte[Math.min(size, file.limit() - body)];
                file.position(body);
                file.get(pcm);
                return new DecodedSample(bits == 8 ? extender.extend(pcm) : pcm, channels, rate);
            }
            // Chunk bodies are padded to even length: a size of 7 puts the next header at body +
            // 8.
            at = body + size + (size & 1);
        }
        return null;
    }

    private static DecodedSample decodeWithCodec(Context context, String path) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            if (path.startsWith("/")) {
                extractor.setDataSource(path);
            } else {
                AssetFileDescriptor fd = context.getAssets().openFd(path);
                extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            // Only track 0 is decoded.
            MediaFormat format = extractor.getTrackFormat(0);
            extractor.selectTrack(0);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                // After end of input is queued only outputs are drained; each dequeue waits up to
                // 10000 microseconds.
                int in = inputDone ? -1 : codec.dequeueInputBuffer(10000);
                if (in >= 0) {
                    int n = extractor.readSampleData(codec.getInputBuffer(in), 0);
                    // A negative count means no samples are left; an empty buffer flagged
                    // END_OF_STREAM is queued, its size and time clamped to 0 since the extractor
                    // reports negatives there.
                    inputDone = n < 0;
                    codec.queueInputBuffer(in, 0, Math.max(n, 0), Math.max(extractor.getSampleTime(), 0),
                            inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Replacing format makes the channel count and rate below come from the
                    // decoder's output rather than the container.
                    format = codec.getOutputFormat();
                } else if (out >= 0) {
                    // Copies info.size bytes from info.offset before the buffer is returned to the
                    // codec.
                    byte[] chunk = new byte[info.size];
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    buffer.position(info.offset);
                    buffer.get(chunk);
                    pcm.write(chunk, 0, chunk.length);
                    codec.releaseOutputBuffer(out, false);
                    // The buffer flagged END_OF_STREAM is the last one; its bytes are kept before
                    // leaving.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            return new DecodedSample(pcm.toByteArray(), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        } catch (IOException | RuntimeException e) {
            // Any failure, from the extractor, codec or a missing format key, returns null so run
            // reports onDecodeFailed.
            Logger.e(TAG, "can't decode " + path + ": " + e);
            return null;
        } finally {
            // Runs after success and failure alike, releasing the codec only if it was created.
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }
}
