package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the library's settings (res/xml/cypush_config.xml): each element under the root is one
 * setting, its name the key and its text the value.
 */
public class XmlConfigReader {

	public static Map<String, String> readConfig(Context context, int resourceId) {
		Map<String, String> config = new HashMap<String, String>();
		XmlResourceParser parser = context.getResources().getXml(resourceId);
		try {
			String name = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					// Depth 2 is a direct child of the root; a deeper tag clears the name so its
					// text is not taken.
					name = parser.getDepth() == 2 ? parser.getName() : null;
				} else if (event == XmlPullParser.TEXT && name != null) {
					// Text is trimmed; a setting given twice keeps its last text, and an element
					// with no text gets no key.
					config.put(name, parser.getText().trim());
				}
			}
		} catch (XmlPullParserException e) {
			// A parse error returns the settings read up to that point.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The parser is closed on every path.
			parser.close();
		}
		return config;
	}
}
