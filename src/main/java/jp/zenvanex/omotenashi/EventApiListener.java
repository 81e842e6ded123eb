/*
 * One callback per measured event, carrying only success or failure.
 */
package jp.zenvanex.omotenashi;

/**
 * イベント計測の結果を受け取る。成功時は true、エラーや通信失敗時は false。
 */
public interface EventApiListener {
  void onRequestResult(boolean isSuccess);
}
