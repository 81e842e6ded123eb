package com.valvirio.Android_dqmsuperlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.zenvanex.omotenashi.ReferrerReceiver;

/**
 * Forwards every broadcast it receives, unchanged, to a new ReferrerReceiver instance created per call.
 */
public class CustomReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context,Intent intent){
		// ライブラリ側のレシーバーへ処理を委譲する
		new ReferrerReceiver().onReceive(context,intent);
	}
}
