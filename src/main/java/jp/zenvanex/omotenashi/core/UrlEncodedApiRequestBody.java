/*
 * Holds a form-urlencoded request body as one string and serves it as UTF-8 bytes, as the string
 * itself, or decoded into a JSONObject of string values. The nested Builder collects pairs in a
 * HashMap, seeded with a fixed entry under AUTH_KEY, and joins their URL-encoded forms with "="
 * and "&". Because the map is a HashMap, pair order in the built string is not fixed, and a
 * repeated key keeps only its last value.
 */
package jp.zenvanex.omotenashi.core;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.core.http.ApiRequestBody;

import org.json.JSONException;
import org.json.JSONObject;

class UrlEncodedApiRequestBody implements ApiRequestBody {
	private static final String CHARSET = "UTF-8";
	private final String mBodyString;

	public UrlEncodedApiRequestBody(String bodyString) {
		mBodyString = bodyString;
	}

	@Override
	public byte[] getBytes() {
		try {
			return mBodyString.getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			OmoteLog.e("Unsupported Encoding: UTF-8");
			// On failure the caller gets a zero-length body rather than an exception.
			return new byte[0];
		}
	}

	@Override
	public String getEncodedString() {
		return mBodyString;
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();

		String[] params = mBodyString.split("&");
		for (String param : params) {
			// "a=b=c" splits to three parts and yields value "b", dropping "c"; "a" with no "="
			// yields value "". An empty body splits to one empty param, giving key "" with value
			// "".
			String[] pairs = param.split("=");
			try {
				String key = URLDecoder.decode(pairs[0], CHARSET);
				String value = pairs.length > 1 ? URLDecoder.decode(pairs[1], CHARSET) : "";
				// A key seen twice overwrites its earlier value.
				jsonObject.put(key, value);

			} catch (UnsupportedEncodingException e) {
				OmoteLog.e("Invalid Encoding: %s", CHARSET);
			} catch (IndexOutOfBoundsException e) {
				OmoteLog.e("Invalid Body Format: %s", param);
			} catch (JSONException e) {
				OmoteLog.e("Cannot convert to JSONObject.");
			}
		}
		return jsonObject;
	}

	static class Builder {
		private static final String AUTH_KEY = "ID";
		private static final String AUTH_VALUE = "YOUR_AUTH_ID";

		private final Map<String, String> mParams = new HashMap<>();

		public Builder() {
			setCommonParams();
		}

		private void setCommonParams() {
			// Every built body carries this pair unless addParam later replaces it under the same
			// key.
			mParams.put(AUTH_KEY, AUTH_VALUE);
		}

		public void addParam(String key, String value) {
			mParams.put(key, value);
		}

		public void addParam(String key, String value, String defaultValue) {
			// The default may itself be null, which then fails in build.
			value = (value == null) ? defaultValue : value;
			mParams.put(key, value);
		}

		public UrlEncodedApiRequestBody build() {
			StringBuilder sb = new StringBuilder();

			for (Map.Entry<String, String> param : mParams.entrySet()) {
				try {
					String key = URLEncoder.encode(param.getKey(), CHARSET);
					// A null key or value makes URLEncoder.encode throw NullPointerException,
					// which is not caught here.
					String value = URLEncoder.encode(param.getValue(), CHARSET);

					// The separator goes only between pairs, so {a=1, b=2} gives "a=1&b=2" in map
					// order.
					if (sb.length() > 0) {
						sb.append("&");
					}
					sb.append(key).append("=").append(value);

				} catch (UnsupportedEncodingException e) {
					OmoteLog.e("Unsupported Encoding: %s", CHARSET);
				}
			}

			return new UrlEncodedApiRequestBody(sb.toString());
		}
	}
}
