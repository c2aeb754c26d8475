/*
 * Unity player view that skips the phone-call listener registration on API 31 (Android 12) and
 * newer, and does it as usual below that.
 */
package com.zenvelix.cn;

import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class YUnityPlayer extends UnityPlayer {
    public YUnityPlayer(Context context) {
        super(context);
    }

    @Override
    public void addPhoneCallListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;
        super.addPhoneCallListener();
    }
}
