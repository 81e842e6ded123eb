package jp.co.zenvanex.sdk;

import android.content.Context;

import java.util.Calendar;
import java.util.Map;

/**
 * The hours in which no notice is shown: QuietHoursStart to QuietHoursEnd ("HH:mm", local time) in
 * cypush_config.xml. A start after the end spans midnight; without both there are none.
 */
public class QuietHours {

	public static boolean isActive(Context context) {
		Map<String, String> config = CyPushAPI.readConfig(context);
		String start = config.get("QuietHoursStart");
		String end = config.get("QuietHoursEnd");
		if (start == null || end == null || start.length() == 0 || end.length() == 0) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		// Minutes since local midnight, e.g. 22:30 is 22 * 60 + 30 = 1350.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		int from = minuteOfDay(start);
		int to = minuteOfDay(end);
		// Same-day span, start included and end excluded; equal start and end gives no quiet time
		// at all.
		if (from <= to) {
			return from <= minute && minute < to;
		}
		// Across midnight, e.g. 22:00 to 07:00 (1320 to 420): 23:00 (1380) and 06:00 (360) are
		// quiet, 07:00 is not.
		return minute >= from || minute < to;
	}

	private static int minuteOfDay(String time) {
		String[] parts = time.split(":");
		// Parts are trimmed; a value without a colon or with a non-number throws.
		return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
	}
}
