/*
 * A broadcast receiver whose onReceive does nothing, so every delivered broadcast is ignored.
 */
package com.evretec.smoke.detector.sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
}
