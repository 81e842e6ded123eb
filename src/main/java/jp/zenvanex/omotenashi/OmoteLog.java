/*
 * Static logging front end for the SDK, gated by one flag that setDebugLogEnabled toggles. Only
 * the two w overloads pass text to android.util.Log, and only while that flag is true; the d, e, i
 * and v overloads write nothing. getMapString turns a string map into JSON object text.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OmoteLog {
  private static final String TAG = "Omotenashi";
  /**
   * False until setDebugLogEnabled runs; Omotenashi.setDebugLogEnabled and Omotenashi.setDebugMode
   * are the callers in this code.
   */
  private static boolean sDebugLogEnabled;

  public static void d(@Nullable final String msg) {
    // 出力しない
  }

  public static void d(@NonNull String format, @Nullable Object... args) {
    if (sDebugLogEnabled) {
      String.format(format, args);
    }
  }

  public static void e(@Nullable final String msg) {
    // 出力しない
  }

  public static void e(@NonNull String format, @Nullable Object... args) {
    if (sDebugLogEnabled) {
      String.format(format, args);
    }
  }

  /**
   * Builds a JSONObject entry by entry. If it raises JSONException, the fixed text "{Invalid Data}"
   * is returned in place of a partial result.
   */
  public static String getMapString(@NonNull Map<String, String> map) {
    JSONObject log = new JSONObject();
    try {
      // Key order in the output follows the map's own iteration order, so a HashMap gives no fixed
      // order.
      for (Map.Entry<String, String> entry : map.entrySet()) {
        log.put(entry.getKey(), entry.getValue());
      }
      return log.toString();
    } catch (JSONException jsonException) {
      return "{Invalid Data}";
    }
  }

  public static void i(@Nullable final String msg) {
    // 出力しない
  }

  public static void i(@NonNull String format, @Nullable Object... args) {
    if (sDebugLogEnabled) {
      String.format(format, args);
    }
  }

  public static void printStackTrace(@NonNull Exception e) {
    if (sDebugLogEnabled) {
      StringWriter writer = new StringWriter();
      PrintWriter printWriter = new PrintWriter(writer);
      e.printStackTrace(printWriter);
      printWriter.flush();
    }
  }

  static void setDebugLogEnabled(boolean enabled) {
    sDebugLogEnabled = enabled;
  }

  public static void v(@Nullable final String msg) {
    // 出力しない
  }

  public static void v(@NonNull String format, @Nullable Object... args) {
    if (sDebugLogEnabled) {
      String.format(format, args);
    }
  }

  public static void w(@Nullable final String msg) {
    if (sDebugLogEnabled) {
      Log.w(TAG, msg);
    }
  }

  /**
   * String.format runs only while logging is on, so a format string that does not match its
   * arguments throws only in that case.
   */
  public static void w(@NonNull String format, @Nullable Object... args) {
    if (sDebugLogEnabled) {
      Log.w(TAG, String.format(format, args));
    }
  }
}
