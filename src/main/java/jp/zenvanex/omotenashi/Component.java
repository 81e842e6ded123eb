/*
 * Process-wide holder for the application Context and an optional CallbackBlock, plus a mutable
 * map of temporary LTV parameters. A single instance is built lazily by the Holder class. setUp
 * stores the context, which is what isInitialized reports, and tearDown clears the context and
 * callback so setUp can run again. getInstance, getContext and getCallbackBlock all throw
 * IllegalStateException while no context is stored.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton
 * App の Context を保持
 * CallbackBlockを保持
 */
public class Component {

  /**
   * Not cleared by tearDown, so entries survive a tearDown and setUp cycle.
   */
  @NonNull
  private final Map<String, String> mTemporaryLtvParams = new HashMap<>();
  @Nullable
  private Context mContext;
  @Nullable
  private CallbackBlock mCallbackBlock;

  private Component() {
  }

  /**
   * Initialization on demand holder idiom を使用し、
   * setUp 前の getInstance 呼び出しを例外で弾く。
   */
  public static Component getInstance() {
    if (Holder.sInstance.mContext == null) {
      throw new IllegalStateException("Component.setUp が呼ばれていません。");
    }
    return Holder.sInstance;
  }

  public static boolean isInitialized() {
    return Holder.sInstance.mContext != null;
  }

  public synchronized static void setUp(@NonNull Context context) {
    // A second setUp without tearDown throws instead of replacing the stored context.
    if (Holder.sInstance.mContext != null) {
      throw new IllegalStateException("Component は既に初期化されています。");
    }
    Holder.sInstance.mContext = context;
  }

  public synchronized static void tearDown() {
    Holder.sInstance.mContext = null;
    Holder.sInstance.mCallbackBlock = null;
  }

  @Nullable
  public CallbackBlock getCallbackBlock() {
    if (mContext == null) {
      throw new IllegalStateException("指定している Context が null です。");
    }
    return mCallbackBlock;
  }

  @Nullable
  public Context getContext() {
    if (mContext == null) {
      throw new IllegalStateException("指定している Context が null です。");
    }
    return mContext;
  }

  @NonNull
  public Map<String, String> getTemporaryLtvParams() {
    return mTemporaryLtvParams;
  }

  public void setCallbackBlock(@NonNull CallbackBlock callbackBlock) {
    Holder.sInstance.mCallbackBlock = callbackBlock;
  }

  private static class Holder { // class 遅延ロード
    private static final Component sInstance = new Component();
  }
}
