/*
 * Drives AndroidBridge the way Unity would and checks what reaches Unity through TestApp.unity(),
 * which reads the messages logged under UnityPlayer.MESSAGE_TAG. Each test starts from
 * TestApp.gameScreen, so every test works on a newly built bridge. Permission requests are
 * answered by grantAsked, which plays the system dialog's part, so a test must grant each
 * permission in the order the bridge asks for it. The tests cover Bluetooth switch-on and
 * discovery, the pay answer, clipboard copies and APK installs.
 */
package com.zenvelix.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /** Grants what the activity's open permission request asks for, as the system's dialog does. */
    private static String grantAsked(Activity activity) {
        // Robolectric records a permission request as an activity started for a result, and taking
        // it here removes it from the queue, so the next getNextStartedActivityForResult call sees
        // whatever the activity started after it.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The permission is granted to the application before the answer is delivered, so a
        // permission check made from the activity's result callback already passes.
        shadowOf(activity.getApplication()).grantPermissions(names);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
        // receiveResult routes the answer through the activity's own result handling, as the
        // system dialog's answer would.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, answer);
        // Only the first name is returned, which the callers compare with the one permission they
        // expect at that step.
        return names[0];
    }

    @Test
    public void bluetoothIsSwitchedOnAfterConnectPermissionIsGranted() {
        UnityPlayerActivity game = TestApp.gameScreen(UnityPlayerActivity.class).get();
        AndroidBridge.getInstance().OpenBlueTooth();
        // The connect permission is asked for first, and only once it is granted does the bridge
        // ask the adapter to switch on.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, grantAsked(game));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(game).getNextStartedActivityForResult().intent.getAction());
        // Exactly one message reaches Unity: DiscoveryBlueTooth with an empty message.
        assertEquals(List.of("AdsManager.DiscoveryBlueTooth: "), TestApp.unity());
    }

    @Test
    public void phoneWithoutBluetoothIsTold() {
        // Bluetooth is marked unsupported before the game screen is built, and the only thing
        // Unity then gets is tips code 1.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        TestApp.gameScreen(UnityPlayerActivity.class).get();
        AndroidBridge.getInstance().OpenBlueTooth();
        assertEquals(List.of("AdsManager.BlueToothTips: 1"), TestApp.unity());
    }

    @Test
    public void discoveryReportsNamedDevicesAndKeepsThem() {
        UnityPlayerActivity game = TestApp.gameScreen(UnityPlayerActivity.class).get();
        AndroidBridge bridge = AndroidBridge.getInstance();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bridge.OpenBlueTooth();
        grantAsked(game);
        bridge.DiscoveryBlueTooth();
        // Discovery waits on two permissions in turn: after scan is granted it has still not
        // started, and it starts only once fine location is granted as well.
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, grantAsked(game));
        assertFalse(adapter.isDiscovering());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, grantAsked(game));
        assertTrue(adapter.isDiscovering());

        // Three devices are found, but the one with a null name is neither reported nor kept. That
        // leaves two BlueToothDeviceInfo messages in "address#name" form and two entries in
        // deviceList.
        TestApp.bluetoothFound(game, "00:11:22:33:44:55", "Snare Kit");
        TestApp.bluetoothFound(game, "66:77:88:99:AA:BB", null);
        TestApp.bluetoothFound(game, "66:77:88:99:AA:CC", "Pad Kit");
        assertEquals(List.of("AdsManager.DiscoveryBlueTooth: ", "AdsManager.MidiPanelState: ", "AdsManager.BlueToothDeviceInfo: 00:11:22:33:44:55#Snare Kit",
                "AdsManager.BlueToothDeviceInfo: 66:77:88:99:AA:CC#Pad Kit"), TestApp.unity());
        assertEquals(2, bridge.deviceList.size());

        bridge.CancelDiscoveryDevice();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void aliPaySendsTheUnpaidAnswerToUnity() throws Exception {
        UnityActivity unity = TestApp.gameScreen(UnityActivity.class).get();
        AndroidBridge.getInstance().AliPay("order=1");
        unity.AliPay("order=2");
        // The pay answers arrive asynchronously, so the test polls up to 100 times at 50 ms each,
        // 5 seconds at most, until both messages are in.
        for (int i = 0; i < 100 && TestApp.unity().size() < 2; i++) {
            Thread.sleep(50);
        }
        // The expected text is taken from the pay task itself, so the check holds whatever it
        // answers.
        String unpaid = new com.alipay.sdk.app.PayTask(unity).pay("order", true);
        // The bridge reports to the AdsManager object and UnityActivity reports to AndroidUnity,
        // so each of the two calls produces its own message.
        assertTrue(TestApp.unity().contains("AdsManager.ALIpayResult: " + unpaid));
        assertTrue(TestApp.unity().contains("AndroidUnity.ALIpayResult: " + unpaid));
    }

    @Test
    public void copiedTextLandsOnTheClipboard() {
        UnityPlayerActivity game = TestApp.gameScreen(UnityPlayerActivity.class).get();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        AndroidBridge.getInstance().onClickCopy("KEY-1");
        assertEquals("KEY-1", clipboard.getPrimaryClip().getItemAt(0).getText());
        // A second copy replaces the primary clip, so item 0 always holds the latest text.
        AndroidBridge.getInstance().onClickCopy("https://example.com/invite");
        assertEquals("https://example.com/invite", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void installApkOpensTheInstallerThroughTheFileProvider() throws Exception {
        UnityActivity unity = TestApp.gameScreen(UnityActivity.class).get();
        File apk = new File(unity.getFilesDir(), "update.apk");
        assertTrue(apk.createNewFile());

        // A path with no file behind it starts no activity at all.
        AndroidBridge.getInstance().InstallAPK(new File(unity.getFilesDir(), "missing.apk").getPath());
        assertNull(shadowOf(unity).getNextStartedActivity());

        AndroidBridge.getInstance().InstallAPK(apk.getPath());
        // The bridge and UnityActivity install the same file, and the loop checks both started
        // intents the same way.
        unity.InstallAPK(apk.getPath());
        for (int i = 0; i < 2; i++) {
            Intent install = shadowOf(unity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The file under getFilesDir is handed over as a content URI from the app's file
            // provider, under its "files" path, and not as a file URI.
            assertEquals("content://com.zenvelix.cn.fileprovider/files/update.apk", install.getData().toString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The flags must equal the read grant exactly, so no other flag may be set on the
            // intent.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        }
    }
}
