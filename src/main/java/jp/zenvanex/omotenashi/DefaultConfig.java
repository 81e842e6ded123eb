/*
 * Resolves configuration strings by looking first at the application's manifest <meta-data> and
 * then at an in-memory table of defaults. The ApplicationInfo and each found manifest value are
 * cached in static fields, so all instances share the same caches, defaults and debug flag.
 * Reading needs Component.setUp first, because the context comes from Component.getInstance().
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Manifest の <meta-data> に無い設定はデフォルト値から取得する。
class DefaultConfig implements Config {
  @NonNull
  private static final Map<String, String> mCachedPair = new ConcurrentHashMap<>();
  @Nullable
  private static ApplicationInfo mCachedInfo;
  private static boolean sIsDebugMode = false;
  private static final Map<String, String> sDefaultValues = new HashMap<String, String>() {
    {
      put("OMOTENASHI_SDK_APP_SALT", "YOUR_APP_SALT");
      put("STG_API_SERVER_URL", BuildConfigBridge.SERVER_URL_STG);
      put("API_SERVER_URL", BuildConfigBridge.SERVER_URL_PROD);
      put("FCM_SENDER_ID", "YOUR_FCM_SENDER_ID");
    }
  };

  public DefaultConfig() {
  }

  @Nullable
  private String getFromManifest(@NonNull final String key) {
    Context context = Component.getInstance().getContext();
    try {
      if (mCachedInfo == null) {
        mCachedInfo = context.getPackageManager().getApplicationInfo(
            context.getPackageName(),
            PackageManager.GET_META_DATA
        );
      }
    } catch (PackageManager.NameNotFoundException e) {
      OmoteLog.e(e.getMessage());
    }

    // A manifest with no <meta-data> block fails every lookup with InvalidSettingException, before
    // the cache or defaults are consulted.
    if (mCachedInfo
        .metaData == null) {
      throw new InvalidSettingException(key, "AndroidManifest.xml: <meta-data> is missing in <application>...</application>. (%s)");
    }

    String value = mCachedPair.get(key);
    if (value != null) {
      OmoteLog.v("Get config value from cached pair. (%s: %s)", key, value);
      return value;
    }

    value = mCachedInfo.metaData.getString(key);
    if (value != null) {
      OmoteLog.v("Get config value from manifest. (%s: %s)", key, value);
      // Only found values are cached, so a key absent from the manifest is read from the bundle
      // again on every call.
      mCachedPair.put(key, value);
    }
    return value;
  }

  @Nullable
  @Override
  public String get(@NonNull final String key) {
    final String config = getFromManifest(key);
    if (config != null) {
      return config;
    } else {
      // For example, when FCM_SENDER_ID is not in the manifest, getString gives null and this
      // default-table entry is returned.
      return sDefaultValues.get(key);
    }
  }

  @Override
  public boolean isDebugMode() {
    return sIsDebugMode;
  }

  @Override
  public void set(@NonNull final String key, @NonNull final String value) {
    // A value written here only shows through get when the manifest has no entry for that key,
    // since the manifest is checked first.
    sDefaultValues.put(key, value);
  }

  @Override
  public void setDebugMode(final boolean enabled) {
    sIsDebugMode = enabled;
  }
}
