package jp.co.zenvanex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the library's errors: each one is recorded on the device by AnalyticsTracker as an
 * "error" event with the place it was reported from and its detail.
 */
public class ErrorReporter {

	public static void report(Object detail) {
		try {
			JSONObject error = new JSONObject();
			// Stack frame 1 is the caller of report; frame 0 is report itself.
			error.put("at", new Throwable().getStackTrace()[1].toString());
			error.put("detail", String.valueOf(detail));
			AnalyticsTracker.getInstance().trackEvent("error", error);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
