package com.zenvelix.cn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** What the tests share: the game screen as Unity finds it, Unity's inbox and a trap for System.exit. */
final class TestApp {
    private TestApp() {
    }

    /** Starts the game screen with a fresh AndroidBridge, as a new process of the app has. */
    static <T extends UnityPlayerActivity> ActivityController<T> gameScreen(Class<T> activity) {
        AndroidBridge.instance = ReflectionHelpers.callConstructor(AndroidBridge.class);
        return Robolectric.buildActivity(activity).setup();
    }

    /** Broadcasts a device that Bluetooth discovery found, as the Bluetooth stack does. */
    static void bluetoothFound(Activity activity, String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every "object.method: message" that reached Unity so far. */
    static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.MESSAGE_TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static final class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /** Runs the action, which must end in System.exit, and returns the exit status. */
    @SuppressWarnings("removal")
    static int exitStatus(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            action.run();
        } catch (Exit exit) {
            return exit.status;
        } finally {
            System.setSecurityManager(previous);
        }
        fail("System.exit was not called");
        return -1;
    }
}
