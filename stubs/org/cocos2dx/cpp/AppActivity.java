/*
 * Stand-in for the game's own activity. The real one belongs to the cocos2d-x engine host, which is
 * not part of this project; this plain activity only takes its place as the manifest's launcher
 * and loads the engine's native half (stubs/native/cocos2dcpp.c).
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Unlike cocos2d-x's Cocos2dxActivity, this activity sets up no GL view.
 */
public class AppActivity extends Activity {

    static {
        // the engine's native half (stubs/native/cocos2dcpp.c), as the game loads its library
        System.loadLibrary("cocos2dcpp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AppActivity", "host started: " + getIntent());
    }
}
