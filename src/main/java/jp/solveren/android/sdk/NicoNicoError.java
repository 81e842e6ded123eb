/*
 * Describes the errors the SDK reports: each error gives a Code and a detail string, and each Code
 * carries the Domain it belongs to, fixed when the constant is declared, so callers can group
 * errors by feature area with getDomain instead of keeping their own mapping.
 */
package jp.solveren.android.sdk;

/**
 * このインターフェースは、ニコニコAndroid SDKのエラーを表します。
 */
public interface NicoNicoError {

    /**
     * このenumは、SDK上で動作時のエラーの分類を列挙します。
     */
    enum Domain {
        /** キャプチャ機能に関するもの */
        CAPTURE,
        /** 音声/カメラに関するもの */
        CAMERA,
        /** 音声コントロールに関するもの */
        AUDIO,
        /** アップロード機能に関するもの */
        UPLOAD,
        /** 生放送配信機能に関するもの */
        PUBLISHER,
        /** 音声読み上げ機能に関するもの */
        SPEAKER
    }

	/**
	 * Each constant's name begins with its Domain's name, and a new constant must pass its Domain
	 * to the private constructor.
	 */
	public enum Code {
		CAPTURE_SCREEN_CAPTURE_INITIALIZE_FAILED(Domain.CAPTURE),
        CAPTURE_SCREEN_CAPTURE_SUSPENSION(Domain.CAPTURE),
		CAMERA_NO_AVAILABLE_DEVICE(Domain.CAMERA),
		CAMERA_START_CAMERA_SESSION_FAIL(Domain.CAMERA),
		CAMERA_START_MICROPHONE_SESSION_FAIL(Domain.CAMERA),
		CAMERA_CAPTURING_FAIL(Domain.CAMERA),
        CAMERA_DEVICE_HAS_NO_CAMERA(Domain.CAMERA),
        CAMERA_DEVICE_HAS_NO_MIC(Domain.CAMERA),
        CAMERA_CAMERA_NOT_SUPPORTED(Domain.CAMERA),
        CAMERA_MICROPHONE_NOT_SUPPORTED(Domain.CAMERA),
        CAMERA_MICROPHONE_RECORDING_NOT_PERMITTED(Domain.CAMERA),
        CAMERA_CAMERA_RECORDING_NOT_PERMITTED(Domain.CAMERA),
        AUDIO_CONVERSION_FAILED(Domain.AUDIO),

		/**
		 * 放送開始処理中に何らかのエラーが起きました。
		 * */
        PUBLISHER_START_PUBLISHING_ERROR(Domain.PUBLISHER),
        /**
         * 放送者コメントの処理に失敗しました。
         * */
        PUBLISHER_BROADCASTER_COMMENT_FAILED(Domain.PUBLISHER),
        PUBLISHER_STOP_PUBLISHING_ERROR(Domain.PUBLISHER),
        PUBLISHER_DISCONNECTED_ERROR(Domain.PUBLISHER),
        PUBLISHER_SUPPORT_VALIDATION_ERROR(Domain.PUBLISHER),
        PUBLISHER_STOPPED_COMMENT_RENDER_WITH_ERROR(Domain.PUBLISHER),
        PUBLISHER_SHARE_TWITTER_ERROR(Domain.PUBLISHER),
        SPEAKER_TTS_ENGINE_UNAVAILABLE(Domain.SPEAKER),
        SPEAKER_TTS_LANGUAGE_UNAVAILABLE(Domain.SPEAKER),
		/**
		 * This semicolon ends the constant list, which is required because the enum declares a
		 * field and methods after it.
		 */
		;
		
		private final Domain domain;
		
		private Code(Domain domain) {
			this.domain = domain;
		}
		
		/**
		 * Final and backed by a final field, so a Code's domain cannot change once the enum is
		 * loaded.
		 */
		public final Domain getDomain() {
			return domain;
		}
	}
    
    Code getErrorCode();

    String getErrorDetails();
}
