/*
 * Read timeout levels in milliseconds: NORMAL 1000, LONG 3000.
 */
package jp.zenvanex.omotenashi.http;

public enum ReadTimeout {
	NORMAL(1000),
	LONG(3000),
	;

	private final int mTimeout;

	ReadTimeout(int timeoutMsec) {
		mTimeout = timeoutMsec;
	}

	public final int getTimeoutMsec() {
		return mTimeout;
	}
}
