/*
 * Receives the install referrer broadcast and stores its "referrer" extra, null if absent, which
 * ConversionApiRequest sends as INSTALL_REFERRER.
 */
package jp.zenvanex.omotenashi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * リファラを受け取って保存するレシーバ。
 */
public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String referrer = intent.getStringExtra("referrer");
        ReferrerPreference.set(referrer);
        OmoteLog.v("REFERRER:" + referrer);
    }
}
