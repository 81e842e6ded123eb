package com.valvirio.Android_dqmsuperlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import c.a.a.a_2;

/**
 * Forwards every broadcast it receives, unchanged, to a new a_2 instance created per call.
 */
public class CustomReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context c,Intent in){
		// ライブラリ側のレシーバーへ処理を委譲する
		new a_2().onReceive(c,in);
	}
}
