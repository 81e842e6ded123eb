package jp.solveren.android.sdk.common.util.text;

import java.util.Locale;

/**
 * Formats log and error messages the same way on every device, whatever its locale.
 */
public class Messages {

    public static String format(String format, Object... args) {
        // Locale.US keeps digits and separators fixed: "%.1f" gives 1.5, never 1,5 as under a
        // German locale.
        return String.format(Locale.US, format, args);
    }
}
