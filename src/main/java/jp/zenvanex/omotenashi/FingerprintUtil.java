/*
 * Builds a device fingerprint in initialize by joining build fields and the screen size with
 * slashes, hashing the result with SHA-256 and storing the lowercase hex. getDeviceInfoHash then
 * returns that stored value.
 */
package jp.zenvanex.omotenashi;

import android.os.Build;
import android.support.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 端末情報のハッシュ (DEVICE_INFO) を作る。
 */
class FingerprintUtil {
  @NonNull
  private static String sDeviceInfoHash = "";

  private FingerprintUtil() {
  }

  @NonNull
  static String getDeviceInfoHash() {
    return sDeviceInfoHash;
  }

  /**
   * 画面サイズを読むため、Component.setUp の後に呼ぶ。
   */
  static void initialize() {
    final String deviceInfo = Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.DEVICE + "/"
        + Build.VERSION.RELEASE + "/" + ApiUtil.getScreenSizeDescription();
    try {
      final StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(deviceInfo.getBytes())) {
        // %02x writes two lowercase digits for each byte, so the 32-byte digest becomes 64
        // characters; a byte of -1 prints as ff.
        hex.append(String.format("%02x", b));
      }
      sDeviceInfoHash = hex.toString();
    } catch (NoSuchAlgorithmException e) {
      OmoteLog.printStackTrace(e);
    }
  }
}
