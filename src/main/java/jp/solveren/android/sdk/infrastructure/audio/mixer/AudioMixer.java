package jp.solveren.android.sdk.infrastructure.audio.mixer;

/**
 * A mixer that takes whole sources, one of each type, besides its players' tracks.
 */
public interface AudioMixer {

    enum MixerSourceType {
        /** Sound that an engine has mixed already and hands over as one stream. */
        PREMIXED
    }

    /**
     * One source per type: adding again replaces the earlier one.
     */
    void addSource(MixerSourceType type, MixerTrack track);

    /**
     * Does nothing when the type has no source.
     */
    void removeSource(MixerSourceType type);
}
