/*
 * Plays MIDI bytes from USB and Bluetooth kits and checks the JSON messages that reach Unity
 * through the bridge and UnityActivity. A kit only delivers after DeviceCount and OpenMidi, after
 * a hot plug, or after BluetoothMessage, and it stops after StopSendMidi, CloseMidi or an unplug.
 * The MIDI system feature is switched on before every test. since() trims the timing fields, so
 * the messages can be compared as fixed text.
 */
package com.zenvelix.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.midi.MidiKits;

@RunWith(RobolectricTestRunner.class)
public class MidiTest {
    /**
     * 0x99 formats as command 144 on channel 9. The strings stop where since() cuts off the timing
     * fields, which is why they have no closing brace.
     */
    private static final String NOTE_38 = "{\"command\":144,\"channel\":9,\"note\":38,\"dynamics\":100";
    private static final String NOTE_42 = "{\"command\":144,\"channel\":9,\"note\":42,\"dynamics\":80";

    private MidiKits kits;

    @Before
    public void plugInMidi() {
        kits = MidiKits.install();
        midiFeature(true);
    }

    private static void midiFeature(boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, on);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two note-on messages back to back in one buffer, which the receiver has to split.
     */
    private static byte[] notes() {
        return new byte[] {(byte) 0x99, 38, 100, (byte) 0x99, 42, 80};
    }

    /** The messages that reached Unity since the mark, with the JSON's timing fields left off. */
    private static List<String> since(int mark) {
        List<String> all = TestApp.unity();
        String[] recent = all.subList(mark, all.size()).toArray(new String[0]);
        for (int i = 0; i < recent.length; i++) {
            // Everything from ",\"isRight" to the end is cut off and any "delayTime" field with
            // its comma is removed, so the comparisons do not depend on timing.
            recent[i] = recent[i].replaceAll(",\"isRight.*", "").replaceAll("\"delayTime\":-?\\d+,", "");
        }
        return Arrays.asList(recent);
    }

    @Test
    public void usbKitsReachUnityWhileOpen() throws Exception {
        TestApp.gameScreen(UnityPlayerActivity.class).get();
        AndroidBridge bridge = AndroidBridge.getInstance();
        // Opened before any count has been taken, OpenMidi answers with an exception's text
        // instead of throwing.
        assertTrue(bridge.OpenMidi().startsWith("java.lang.NullPointerException"));
        MidiKits.Kit snare = kits.plugUsb("Snare Kit");
        MidiKits.Kit pads = kits.plugUsb("Pad Kit");
        midiFeature(false);
        // With the MIDI feature off, the count is 0 even though two kits are plugged in.
        assertEquals(0, bridge.DeviceCount());
        midiFeature(true);

        assertEquals(2, bridge.DeviceCount());
        // The first open answers "success" followed by the number of kits opened, 2 here. A second
        // open while they are open answers an empty string.
        assertEquals("success2", bridge.OpenMidi());
        assertEquals("", bridge.OpenMidi());
        idle();
        // Each kit is announced by name in the order it was plugged in, followed by SetActiveApp
        // 1.
        assertEquals(Arrays.asList("AdsManager.AddUSBDeviceInfo: Snare Kit", "AdsManager.AddUSBDeviceInfo: Pad Kit",
                "AdsManager.SetActiveApp: 1"), TestApp.unity());

        int mark = TestApp.unity().size();
        pads.play(notes());
        // 0xFE is a one-byte system message, and the receiver sends nothing to Unity for it.
        snare.play((byte) 0xFE);
        assertEquals(Arrays.asList("AdsManager.AndroidBackFunc: " + NOTE_38, "AdsManager.AndroidBackFunc: " + NOTE_42),
                since(mark));
        // Only the timing fields of the first message are checked; they end with isRight and
        // isTimestamp both true.
        assertTrue(TestApp.unity().get(mark).endsWith("\"isRight\":true,\"isTimestamp\":true}"));

        mark = TestApp.unity().size();
        bridge.StopSendMidi();
        pads.play(notes());
        assertEquals(0, since(mark).size());
        bridge.StartSendMidi();
        snare.play((byte) 0x99, (byte) 38, (byte) 100);
        // The mark stays where it was before StopSendMidi, so the notes played while stopped add
        // nothing and the one note played after StartSendMidi is the only new message.
        assertEquals(1, since(mark).size());

        assertEquals("success!", bridge.CloseMidi());
        pads.play(notes());
        snare.play(notes());
        // After CloseMidi, neither kit delivers, so the count stays at 1.
        assertEquals(1, since(mark).size());
    }

    @Test
    public void hotPluggedKitConnectsAndPullingItOutClosesIt() throws Exception {
        TestApp.gameScreen(UnityPlayerActivity.class).get();
        AndroidBridge bridge = AndroidBridge.getInstance();
        assertEquals(0, bridge.DeviceCount());

        MidiKits.Kit kit = kits.plugUsb("Snare Kit");
        idle();
        // A kit plugged in after the game screen has started connects with no count or open call,
        // and a toast names it.
        assertEquals("自动检测，您的设备已成功连接：Snare Kit", ShadowToast.getTextOfLatestToast());
        kit.play(notes());
        assertEquals(Arrays.asList("AdsManager.AddUSBDeviceInfo: Snare Kit", "AdsManager.AndroidBackFunc: " + NOTE_38,
                "AdsManager.AndroidBackFunc: " + NOTE_42), since(0));

        kits.unplug(kit);
        idle();
        assertEquals("自动检测，您的设备已断开：Snare Kit", ShadowToast.getTextOfLatestToast());
        kit.play(notes());
        // since(3) skips the three earlier messages. The notes played after the unplug do not
        // arrive, so only the removal shows.
        assertEquals(Arrays.asList("AdsManager.RemoveUSBDeviceInfo: Snare Kit"), since(3));
    }

    @Test
    public void bluetoothKitFoundByDiscoveryReachesUnity() throws Exception {
        UnityPlayerActivity game = TestApp.gameScreen(UnityPlayerActivity.class).get();
        AndroidBridge bridge = AndroidBridge.getInstance();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The connect permission is granted beforehand, so the test needs no grantAsked step for
        // OpenBlueTooth.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MidiKits.Kit kit = kits.plugBluetooth("BT Kit", "00:11:22:33:44:55");
        bridge.OpenBlueTooth();
        bridge.DiscoveryBlueTooth();
        TestApp.bluetoothFound(game, "00:11:22:33:44:55", "BT Kit");

        int mark = TestApp.unity().size();
        bridge.BluetoothMessage("66:77:88:99:AA:BB");
        // An address that discovery never reported starts no connecting thread.
        assertEquals(null, bridge.bluetoothThread);
        bridge.BluetoothMessage("00:11:22:33:44:55");
        // The test waits for the connecting thread to finish and then runs the work it posted,
        // before playing the kit.
        bridge.bluetoothThread.join();
        idle();
        kit.play(notes());
        assertEquals(Arrays.asList("AdsManager.AndroidBackFunc: " + NOTE_38, "AdsManager.AndroidBackFunc: " + NOTE_42),
                since(mark));

        midiFeature(false);
        bridge.BluetoothMessage("00:11:22:33:44:55");
        // With the MIDI feature off, connecting reports tips code 2. It sits at mark + 2 because
        // the two notes came first.
        assertEquals("AdsManager.BlueToothTips: 2", TestApp.unity().get(mark + 2));
    }

    @Test
    public void olderUnityActivityReachesUnityToo() throws Exception {
        UnityActivity unity = TestApp.gameScreen(UnityActivity.class).get();
        MidiKits.Kit kit = kits.plugUsb("Snare Kit");
        assertEquals(1, unity.DeviceCount());
        // UnityActivity's OpenMidi answers "success" with no count, and its messages go to the
        // AndroidUnity object.
        assertEquals("success", unity.OpenMidi());
        idle();
        kit.play((byte) 0x99, (byte) 38, (byte) 100);
        kit.play((byte) 0x99, (byte) 42, (byte) 80);
        assertEquals(Arrays.asList("AndroidUnity.SetActiveApp: 1", "AndroidUnity.AndroidBackFunc: " + NOTE_38,
                "AndroidUnity.AndroidBackFunc: " + NOTE_42), since(0));

        unity.StopSendMidi();
        kit.play(notes());
        assertEquals("success!", unity.CloseMidi());
        // The notes played after StopSendMidi add nothing, and CloseMidi sends nothing to Unity,
        // so the three messages above are still all there is.
        assertEquals(3, TestApp.unity().size());
    }

    @Test
    public void olderUnityActivityReopeningKeepsNoEarlierPort() throws Exception {
        UnityActivity unity = TestApp.gameScreen(UnityActivity.class).get();
        MidiKits.Kit snare = kits.plugUsb("Snare Kit");
        kits.plugUsb("Pad Kit");
        unity.DeviceCount();
        unity.OpenMidi();
        idle();
        // The third kit is plugged in without a new count before the second open.
        kits.plugUsb("Tom Kit");
        assertEquals("success", unity.OpenMidi());
        idle();
        int mark = TestApp.unity().size();
        snare.play((byte) 0x99, (byte) 38, (byte) 100);
        // The snare's note arrives exactly once, so the port from the first open no longer
        // delivers after reopening.
        assertEquals(Arrays.asList("AndroidUnity.AndroidBackFunc: " + NOTE_38), since(mark));
    }

    @Test
    public void receiverTakesOneWholeMessageAPass() throws Exception {
        TestApp.gameScreen(UnityPlayerActivity.class).get();
        AndroidBridge bridge = AndroidBridge.getInstance();
        MidiKits.Kit kit = kits.plugUsb("Snare Kit");
        bridge.DeviceCount();
        bridge.OpenMidi();
        idle();
        int mark = TestApp.unity().size();
        // A stray data byte, a program change, a note, then a note cut short.
        kit.play((byte) 5, (byte) 0xC9, (byte) 3, (byte) 0x99, (byte) 38, (byte) 100, (byte) 0x99, (byte) 42);
        // The stray data byte is skipped. The program change 0xC9 3 becomes command 192, channel
        // 9, note 3 and dynamics 0, and the note follows. The cut-short note, 0x99 42, is one byte
        // short and sends nothing.
        assertEquals(Arrays.asList("AdsManager.AndroidBackFunc: {\"command\":192,\"channel\":9,\"note\":3,\"dynamics\":0",
                "AdsManager.AndroidBackFunc: " + NOTE_38), since(mark));
    }
}
