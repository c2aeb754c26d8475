/*
 * Checks that the game screen shows a YUnityPlayer as its content and passes the activity's events
 * on to the engine in order. The events are read back from the "UnityPlayer" log tag, under which
 * the player view logs each engine call. A fixed clock makes the two-second back-key window
 * testable, and the telephony service is checked for a call listener.
 */
package com.zenvelix.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    /**
     * Collects the engine events in the order they were logged.
     */
    private static List<String> engine() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void unityPlayerIsTheContentAndGetsTheActivitysEvents() {
        ActivityController<UnityPlayerActivity> controller = TestApp.gameScreen(UnityPlayerActivity.class);
        UnityPlayerActivity game = controller.get();
        // The player view must be the first child of the window's content view.
        assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof YUnityPlayer);
        game.onWindowFocusChanged(true);
        game.onConfigurationChanged(new Configuration());
        game.onLowMemory();
        // KEYCODE_A is 29, which is the number that appears in "injectEvent 29".
        game.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // ACTION_DOWN is 0, hence "injectEvent motion 0".
        game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        controller.pause().stop().destroy();
        // setup produces "start" and "resume", the direct calls add the middle events, and the
        // controller's pause, stop and destroy produce the last three.
        assertEquals(List.of("start", "resume", "windowFocusChanged true", "configurationChanged", "lowMemory",
                "injectEvent 29", "injectEvent motion 0", "pause", "stop", "destroy"), engine());

        AndroidBridge.instance.OpenBlueTooth();
        // The denial is delivered with request code 1002, and OnPermissionDenied, with an empty
        // message, is the only thing Unity gets.
        game.onRequestPermissionsResult(1002, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("AdsManager.OnPermissionDenied: "), TestApp.unity());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        SystemClock.setCurrentTimeMillis(1_765_000_000_000L);
        UnityPlayerActivity game = TestApp.gameScreen(UnityPlayerActivity.class).get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        game.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());

        // The second press comes 1500 ms after the first, which is inside the two-second window,
        // so it exits with status 0. The first press only showed the toast and left the activity
        // running.
        SystemClock.setCurrentTimeMillis(1_765_000_001_500L);
        // exitStatus traps System.exit, so the exit call does not end the test run.
        assertEquals(0, TestApp.exitStatus(() -> game.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertTrue(game.isFinishing());
    }

    @Test
    public void noPhoneStateListenerOnApi31AndAbove() {
        UnityPlayerActivity game = TestApp.gameScreen(UnityPlayerActivity.class).get();
        // Once the game screen is built, no call-state listener is registered with the telephony
        // service.
        assertNull(shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).getListener());
    }
}
