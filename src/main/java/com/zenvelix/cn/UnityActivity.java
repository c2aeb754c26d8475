/*
 * Bridges a Unity game to Android MIDI input, a system APK installer and Alipay payment, and
 * returns results to the Unity object "AndroidUnity" through UnityPlayer.UnitySendMessage.
 * DeviceCount must run before OpenMidi, because it is the only place that sets midiManager and it
 * resets the cached device count. OpenMidi then closes any previous ports and opens every device.
 * Each device's output port feeds a MyReceiver, which decodes messages and forwards them as JSON
 * while isOpen is true.
 */
package com.zenvelix.cn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.core.content.FileProvider;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityActivity extends UnityPlayerActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Holds only the most recently opened port, so disconnecting it in CloseMidi reaches one port;
     * the rest are closed through opened.
     */
    MidiOutputPort tempOutputPort = null;
    MyReceiver myReceiver;
    // Every device and port that MidiInfo opened, for CloseMidi to close.
    final List<Closeable> opened = Collections.synchronizedList(new ArrayList<>());
    /**
     * Cached count that OpenMidi compares against. DeviceCount sets it to 0, so with 2 devices the
     * next OpenMidi sees 2 != 0 and reopens; with 0 devices nothing reopens.
     */
    int deviceCount = 0;
    public int DeviceCount(){

        int count = 0;
        try{
            // Without the MIDI feature, midiManager stays unset and the count stays 0.
            if (getApplication().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
                this.midiManager = (MidiManager) getApplication().getApplicationContext().getSystemService(Context.MIDI_SERVICE);
                count = midiManager.getDevices().length;
            }
            deviceCount = 0;
        }catch (Exception ex){

        }
        return count;
    }

    /**
     * Relies on midiManager having been set by DeviceCount; if it has not, the exception text is
     * returned instead. It only reopens when the device count differs from the cached one, and
     * otherwise returns an empty string.
     */
    public String OpenMidi() {
        String str = "";
        try {
            int count = midiManager.getDevices().length;
            if(deviceCount != count){
                deviceCount = count;
                // Closing first stops ports from an earlier open from being left connected when
                // the same devices are opened again.
                CloseMidi();
                MidiInfo();
                isOpen = true;
                str = "success";
            }

        } catch (Exception ex) {
            // The exception text becomes the return value, so callers tell failure from "success"
            // or the empty "nothing changed" result by the string itself.
            str += ex+"";
        }
        return str;
    }

    public void StopSendMidi(){
        isOpen = false;
    }

    public String CloseMidi()
    {
        isOpen = false;
        try{
            if(tempOutputPort != null){
                tempOutputPort.disconnect(myReceiver);
                tempOutputPort.close();
                tempOutputPort = null;
            }
        }catch(Exception ex){

        }
        MidiTool.closeAll(opened);
        return "success!";
    }

    /**
     * Read by MyReceiver on every message; StopSendMidi clears it, which halts forwarding while
     * the devices stay open.
     */
    boolean isOpen;
    MidiManager midiManager;
    MidiDeviceInfo[] midiDeviceInfo;
    /**
     * Called with raw bytes from a device output port; builds one JSON record per message it can
     * decode.
     */
    public class MyReceiver extends MidiReceiver
    {
        /* 1000000纳秒= 1毫秒 */
        private static final long NANOS_PER_MILLISECOND = 1000000L;
        private static final long NANOS_PER_SECOND = NANOS_PER_MILLISECOND * 1000;
        private long mLastTimeStamp = 0;
        private long mStartTime = System.nanoTime();

        @Override
        public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {
            JsonMidiInfo jsonMidiInfo = new JsonMidiInfo();
            // A zero timestamp carries no timing, so delay and ordering are left unset.
            if (timestamp == 0)
            {
                jsonMidiInfo.isRight = false;
            }
            else
            {
                jsonMidiInfo.isRight = true;
                long now = System.nanoTime();                           //当前时间
                // Timestamp minus now, in milliseconds: a timestamp 5,000,000 ns ahead gives 5,
                // and a past one gives a negative delay.
                long timeOfMessageFromNowMS = (timestamp - now) / NANOS_PER_MILLISECOND;
                jsonMidiInfo.delayTime = (int)timeOfMessageFromNowMS;
                // Marks messages whose timestamp runs backwards compared with the previous timed
                // message.
                if (timestamp < mLastTimeStamp)
                {
                    jsonMidiInfo.isTimestamp = false;
                } else {
                    jsonMidiInfo.isTimestamp = true;
                }

                mLastTimeStamp = timestamp;
            }
            JsonMidiInfo obj = MidiTool.JsonFormatMessage(data, offset, count);
            // A command of -1 means the bytes could not be decoded, and the message is dropped.
            if (obj.command != -1){
                jsonMidiInfo.command = obj.command;
                jsonMidiInfo.channel = obj.channel;
                jsonMidiInfo.note = obj.note;
                jsonMidiInfo.dynamics = obj.dynamics;

                String jsonText = jsonMidiInfo.ToJson().toString();
                // Decoding happens even while closed; only the send to Unity is gated.
                if(isOpen) {
                    UnityPlayer.UnitySendMessage("AndroidUnity", "AndroidBackFunc", jsonText);
                }
            }
        }
    }

    /**
     * openDevice is asynchronous, with callbacks on the main looper, so SetActiveApp is sent once
     * the requests are made, possibly before any device has opened.
     */
    private void MidiInfo() {
        try {
                midiDeviceInfo = midiManager.getDevices();
                for (int i = 0; i < midiDeviceInfo.length; i++) {
                    try {
                        // Each device that opens replaces tempOutputPort and myReceiver. The device
                        // and its port are also kept in opened, so CloseMidi closes them all.
                        midiManager.openDevice(midiDeviceInfo[i], new MidiManager.OnDeviceOpenedListener() {
                            @Override
                            public void onDeviceOpened(MidiDevice device) {
                                if (device != null) {
                                    opened.add(device);
                                    // Only output port 0 of each device is used.
                                    tempOutputPort = device.openOutputPort(0);
                                    myReceiver = new MyReceiver();
                                    tempOutputPort.connect(myReceiver);
                                    opened.add(tempOutputPort);
                                }
                            }
                        }, new Handler(Looper.getMainLooper()));
                    } catch (Exception e) {

                    }
                }

                UnityPlayer.UnitySendMessage("AndroidUnity", "SetActiveApp", "1");
        } catch (Exception ex) {
        }
    }

    public void InstallAPK(String apkPath){
        File file = new File(apkPath);
        // A missing file returns quietly, with nothing reported to the caller.
        if (!file.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android N a file URI cannot be handed to another app, so a FileProvider content URI
        // with a read grant is used; its authority is the package name plus ".fileprovider".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            // setFlags replaces the flags, so this branch carries only NEW_TASK and the N branch
            // only the read grant.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public void AliPay(final String orderInfo){

        // pay blocks until the payment finishes, so it runs on a new thread, and its result string
        // is forwarded to ALIpayResult.
        Runnable payRun = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(UnityActivity.this);
                String result = alipay.pay(orderInfo, true);   //获取到pay方法中的result
                Log.i("Unity", "onALIPayFinish, result = " + result);
                UnityPlayer.UnitySendMessage("AndroidUnity", "ALIpayResult", result);
            }
        };

        Thread payThread = new Thread(payRun);
        payThread.start();

    }


}
