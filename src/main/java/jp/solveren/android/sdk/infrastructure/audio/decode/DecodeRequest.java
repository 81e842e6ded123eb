package jp.solveren.android.sdk.infrastructure.audio.decode;

/**
 * A file to decode for a pool's sample id; audio8bitOnly asks for 8-bit PCM to be read too.
 */
public class DecodeRequest {
    private final int sampleId;
    private final String path;
    /**
     * All fields are final, so the loader thread reads them as they were set.
     */
    private final boolean audio8bitOnly;

    public DecodeRequest(int sampleId, String path, boolean audio8bitOnly) {
        this.sampleId = sampleId;
        this.path = path;
        this.audio8bitOnly = audio8bitOnly;
    }

    public int getSampleId() {
        return sampleId;
    }

    public String getPath() {
        return path;
    }

    /**
     * When false, 8-bit WAV files fail to decode.
     */
    public boolean isAudio8bitOnly() {
        return audio8bitOnly;
    }
}
