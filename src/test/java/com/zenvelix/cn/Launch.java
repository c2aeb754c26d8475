/*
 * Prints one run through the app, as a user and Unity would see it, instead of asserting. It
 * resolves the launcher activity from the manifest, prints the consent dialog's text and buttons,
 * taps the positive button and builds the activity that tap started. It then plugs in a USB kit,
 * counts and opens the kits through the bridge, plays one note and prints every message Unity
 * received.
 */
package com.zenvelix.cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.midi.MidiKits;

/** Starts the app as a phone's launcher does, then plays Unity's part on the game screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher intent is resolved, so the test follows whichever activity the manifest
        // marks as the entry point.
        ResolveInfo main = app.getPackageManager().resolveActivity(launcher, 0);
        System.out.println("Launcher opens " + main.activityInfo.name);
        launcher.setClassName(app, main.activityInfo.name);
        // setup runs the activity through create, start and resume, and the consent dialog is
        // shown during that.
        Activity first = Robolectric.buildActivity(Class.forName(main.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < content.getChildCount(); i++) {
            // Each child of the dialog's view is cast to TextView, so the dialog's view must hold
            // only text views.
            System.out.println(((TextView) content.getChildAt(i)).getText());
        }
        System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");

        System.out.println("Tap " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, and that is when the next
        // activity is started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(first).getNextStartedActivity();
        // The game screen is built from the started intent's component, whatever class the first
        // screen opens.
        Activity game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        View shown = game.findViewById(android.R.id.content);
        System.out.println(game.getClass().getSimpleName() + " shows " + ((ViewGroup) shown).getChildAt(0).getClass().getSimpleName());

        System.out.println("Unity plugs in a drum kit, counts and opens the kits, and a note is played:");
        MidiKits kits = MidiKits.install();
        // DeviceCount reports no kits while the MIDI feature is off, so the feature is switched on
        // before counting.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        MidiKits.Kit kit = kits.plugUsb("Drum Kit");
        AndroidBridge bridge = AndroidBridge.getInstance();
        System.out.println("DeviceCount() = " + bridge.DeviceCount());
        System.out.println("OpenMidi() = " + bridge.OpenMidi());
        // The work posted by OpenMidi runs before the note is played.
        shadowOf(Looper.getMainLooper()).idle();
        // 0x99 is note on (0x90) for channel 9, with note 38 at velocity 100.
        kit.play((byte) 0x99, (byte) 38, (byte) 100);
        System.out.println("Unity received:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.MESSAGE_TAG)) {
            System.out.println("  " + item.msg);
        }
    }
}
