/*
 * Wraps a Uri.Builder that copies scheme, authority and path from a given Uri, so query parameters
 * can be appended and the final Uri built on demand.
 */
package jp.zenvanex.omotenashi.http;

import android.net.Uri;

public class ApiRequestUrl {
    private final Uri.Builder mUriBuilder;

    protected ApiRequestUrl(Uri uri) {
        mUriBuilder = new Uri.Builder();
        mUriBuilder.scheme(uri.getScheme());
        mUriBuilder.encodedAuthority(uri.getEncodedAuthority());
        mUriBuilder.encodedPath(uri.getEncodedPath());
        // This constructor keeps the fragment but drops the query; the public one drops both.
        mUriBuilder.encodedFragment(uri.getEncodedFragment());
    }

    public ApiRequestUrl(Uri baseUri, String path) {
        mUriBuilder = new Uri.Builder();
        mUriBuilder.scheme(baseUri.getScheme());
        mUriBuilder.encodedAuthority(baseUri.getEncodedAuthority());
        mUriBuilder.encodedPath(baseUri.getEncodedPath());
        // appendPath encodes its argument as one segment, so "a/b" becomes "a%2Fb".
        mUriBuilder.appendPath(path);
    }

    public void addQueryParam(String key, String value) {
        mUriBuilder.appendQueryParameter(key, value);
    }

    /**
     * The live builder is returned, so subclass changes show in later getUri calls.
     */
    protected Uri.Builder getBuilder() {
        return mUriBuilder;
    }

    public Uri getUri() {
        return mUriBuilder.build();
    }
}
