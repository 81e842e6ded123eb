/*
 * Stand-in for Google Play services' InstanceID (not served by the package registries). getToken
 * makes the registration token from its inputs, the app's package, the sender (authorized entity)
 * and the scope, as a digest of them: the same inputs give the same token, others another one.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class InstanceID {
    private final String mPackageName;

    private InstanceID(String packageName) {
        mPackageName = packageName;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getPackageName());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        try {
            // This stub makes the token locally, with no network call. Play services fetches it
            // from its servers.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (mPackageName + "|" + authorizedEntity + "|" + scope).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
