/*
 * Hosts the Unity player view as full-screen content and passes lifecycle, memory, configuration,
 * focus, key, touch and generic-motion events on to it. mUnityPlayer is created in onCreate, and
 * every later callback uses it. Permission results go to the AndroidBridge singleton. The static
 * mMainActivity points at the newest instance. Exiting with Back takes two presses within two
 * seconds.
 */
package com.zenvelix.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

public class UnityPlayerActivity extends Activity {
    protected YUnityPlayer mUnityPlayer;
    /**
     * Assigned only after the player view has been created and focused in onCreate.
     */
    public static UnityPlayerActivity mMainActivity;
    /**
     * Milliseconds allowed between two Back presses for the second one to exit.
     */
    private static final long EXIT_INTERVAL = 2000;
    private long lastBackPressedTime = 0;

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The "unity" extra passes through the hook and is written back into the intent before
        // YUnityPlayer is constructed. It can be null when the launching intent has no such extra.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        mUnityPlayer = new YUnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        mMainActivity = this;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AndroidBridge.getInstance().handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Only stores the new intent, so later getIntent calls return it. The player is not notified.
     */
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    protected void onDestroy() {
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    protected void onStart() {
        super.onStart();
        mUnityPlayer.start();
    }

    protected void onStop() {
        super.onStop();
        mUnityPlayer.stop();
    }

    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }


    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level is passed to the player. Lower trim levels reach just
        // the superclass.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }


    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }


    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events go straight to the player. Other key events follow normal
        // dispatch into onKeyDown and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is still passed on to Unity after the exit check runs. The repeats of a held key
        // are not counted as presses.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            handleBackPressed();
        }
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Example: lastBackPressedTime is 0 and a press comes at 10000, so the gap is over 2000; the
     * time is recorded and a toast is shown. A second press at 11500 gives a gap of 1500, which
     * exits. A press at 12500 instead gives 2500, which starts a new window. A gap of exactly 2000
     * also exits.
     */
    private void handleBackPressed() {
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastBackPressedTime > EXIT_INTERVAL) {
            lastBackPressedTime = currentTime;
            Toast.makeText(this, "再按一次退出游戏", Toast.LENGTH_SHORT).show();
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * Returns its input unchanged, null included.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
