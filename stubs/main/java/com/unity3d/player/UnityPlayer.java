// Stand-in for the Unity engine's player view, not the engine itself: it lets the app's Java side
// run without Unity. Each call the engine would get is logged under the tag "UnityPlayer", and
// every UnitySendMessage is logged under the tag "UnitySendMessage" as "object.method: message".
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String MESSAGE_TAG = "UnitySendMessage";
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        // The engine starts with the view and listens for phone calls to pause itself.
        addPhoneCallListener();
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(MESSAGE_TAG, object + "." + method + ": " + message);
    }

    public void addPhoneCallListener() {
        TelephonyManager telephony = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                Log.i(TAG, "call state " + state);
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void engine(String event) {
        Log.i(TAG, event);
    }

    public void destroy() {
        engine("destroy");
    }

    public void pause() {
        engine("pause");
    }

    public void resume() {
        engine("resume");
    }

    public void start() {
        engine("start");
    }

    public void stop() {
        engine("stop");
    }

    public void lowMemory() {
        engine("lowMemory");
    }

    public void configurationChanged(Configuration config) {
        engine("configurationChanged");
    }

    public void windowFocusChanged(boolean hasFocus) {
        engine("windowFocusChanged " + hasFocus);
    }

    public boolean injectEvent(KeyEvent event) {
        engine("injectEvent " + event.getKeyCode());
        return true;
    }

    public boolean injectEvent(MotionEvent event) {
        engine("injectEvent motion " + event.getActionMasked());
        return true;
    }
}
