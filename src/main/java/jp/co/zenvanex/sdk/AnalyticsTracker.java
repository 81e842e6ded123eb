/*
 * Keeps a single tracker that remembers the context from init. record appends one JSON line per
 * call, carrying time, name and data, to RECORD_FILE, and getResourceId resolves names in that
 * context's package.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the library's messages and events on the device, one JSON line each in the app's file
 * RECORD_FILE, and finds the library's resources by name in the app it was initialized with.
 */
public class AnalyticsTracker {

	public static final String RECORD_FILE = "cypush_tracker.log";

	/**
	 * This flag is set by init, and other code can clear it to stand for a process whose tracker
	 * has not yet been set up.
	 */
	public static final AtomicBoolean initialized = new AtomicBoolean(false);

	private static final AnalyticsTracker instance = new AnalyticsTracker();

	/**
	 * The context stays null until init runs, and both record and getResourceId depend on it.
	 */
	Context context;

	public static AnalyticsTracker getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		initialized.set(true);
	}

	public static int getResourceId(String name, String type) {
		return instance.context.getResources().getIdentifier(name, type, instance.context.getPackageName());
	}

	public void trackMessage(String message) {
		record("message", message);
	}

	public void trackEvent(String name, JSONObject data) {
		record(name, data);
	}

	/**
	 * Writes are synchronized so that lines from concurrent calls on the single instance do not
	 * interleave in the file.
	 */
	private synchronized void record(String name, Object data) {
		FileOutputStream out = null;
		try {
			JSONObject line = new JSONObject();
			line.put("time", System.currentTimeMillis());
			line.put("name", name);
			line.put("data", data);
			// MODE_APPEND adds to the end of the file, so every earlier line is kept. JSON and I/O
			// failures are printed and not thrown.
			out = context.openFileOutput(RECORD_FILE, Context.MODE_APPEND);
			out.write((line.toString() + "\n").getBytes("UTF-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
