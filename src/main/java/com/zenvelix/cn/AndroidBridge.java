/*
 * Connects a Unity game to Android services: payment, clipboard, APK install, USB and Bluetooth
 * MIDI input, and Bluetooth discovery with its runtime permissions. Unity calls methods on the
 * single shared instance, and results return through UnityPlayer.UnitySendMessage to the
 * "AdsManager" object. MIDI input works in stages: DeviceCount sets midiManager and registers
 * hot-plug callbacks, OpenMidi opens the devices that are present, and BluetoothMessage opens a
 * discovered Bluetooth device. Every open stage ends with a MyReceiver on an output port. Device,
 * port and receiver are shared mutable fields, so a later open overwrites them, and CloseMidi
 * releases everything that was tracked.
 */
package com.zenvelix.cn;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidBridge {


    /**
     * Created eagerly when the class loads. With the private constructor, every caller shares this
     * one object and its MIDI and Bluetooth state.
     */
    public static AndroidBridge instance = new AndroidBridge();

    private AndroidBridge() {}

    public static AndroidBridge getInstance()
    {
        return instance;
    }


    /**
     * The output port opened most recently, from any open path. CloseMidi closes it and sets it to
     * null.
     */
    MidiOutputPort tempOutputPort = null;
    /**
     * Receiver attached to tempOutputPort. CloseMidi needs this same object to detach it.
     */
    MyReceiver myReceiver;
    // Every device and port opened (the Bluetooth device is in bluetoothDevice), for CloseMidi to
    // close.
    final List<Closeable> opened = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set only by DeviceCount. OpenMidi and MidiInfo dereference it, so DeviceCount must run
     * first.
     */
    MidiManager midiManager;
    /**
     * Snapshot of the device list taken by the last MidiInfo call.
     */
    MidiDeviceInfo[] midiDeviceInfo;

    /**
     * Request codes that handlePermissionResult uses to tell which request a grant answers.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1001;
    private static final int REQUEST_BLUETOOTH_PERMISSION = 1002;
    private static final int REQUEST_BLUETOOTH_SCAN_PERMISSION = 1003;

    /**
     * PayTask.pay returns its result string only when it finishes, so the call runs on a new
     * thread to keep the caller free. The result goes to ALIpayResult, and a failure is only
     * logged.
     */
    public void AliPay(final String payInfo) {
        new Thread(() -> {
            try {
                PayTask alipay = new PayTask(UnityPlayerActivity.mMainActivity);
                String result = alipay.pay(payInfo, true);
                Log.i("Unity", "AliPay Result: " + result);
                UnityPlayer.UnitySendMessage("AdsManager", "ALIpayResult", result);
            } catch (Exception e) {
                Log.e("Unity", "AliPay Error", e);
            }
        }).start();
    }
    /**
     * Replaces the primary clip with keyUrl as plain text.
     */
    public void onClickCopy(String keyUrl) {
        ClipboardManager clipboard = (ClipboardManager) UnityPlayerActivity.mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", keyUrl);
        clipboard.setPrimaryClip(clip);
    }
    /**
     * Does nothing when apkPath does not exist, and reports nothing back to Unity.
     */
    public void InstallAPK(String apkPath) {
        File file =  new File(apkPath);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android N on, the installer gets a content Uri plus a read grant. Older
            // versions take a file Uri directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the package name plus ".fileprovider". FileProvider throws if
                // no provider with that authority covers the file.
                Uri apkUri = FileProvider.getUriForFile(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName() + ".fileprovider", file);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                // setFlags replaces flags rather than adding to them, so this branch carries only
                // NEW_TASK and no read grant.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    /**
     * Reopens MIDI only when the number of devices has changed since the last call. Example: after
     * DeviceCount resets deviceCount to 0, two attached devices give "success2". A second call
     * with two devices still attached returns "".
     */
    public String OpenMidi()
    {
        try
        {
            // midiManager stays null until DeviceCount has run. Before that this throws, and the
            // exception text is returned.
            int count = midiManager.getDevices().length;
            // A change in count, including a drop to zero, closes everything first so that
            // MidiInfo starts with no open ports.
            if (deviceCount != count) {
                deviceCount = count;
                CloseMidi();
                MidiInfo();
                // Forwarding turns on only when at least one device exists. With zero devices,
                // CloseMidi has already turned it off.
                if(count != 0)
                    isOpen = true;
                return "success" + count;
            }
        } catch (Exception e) {
            // The caller gets the exception's toString instead of a status.
            return e + "";
        }
        // Empty result means the device count had not changed and nothing was done.
        return "";
    }

    /**
     * Device whose output port was opened last. Both open paths compare ids against it to skip a
     * second open of the same device.
     */
    private MidiDeviceInfo curMidi = null;

    /**
     * Starts an asynchronous open for every listed device except the current one and those whose
     * name is the text "null". Each successful open replaces tempOutputPort and myReceiver, so the
     * fields hold the port that opened last. Every device and port opened is also kept in opened,
     * so CloseMidi closes them all.
     */
    private void MidiInfo() {
        try {
            MidiDeviceInfo[] devices = midiManager.getDevices();
            midiDeviceInfo = devices ;
            for (MidiDeviceInfo device : devices) {

                try {


                    // Bundle.getString returns null when the name is missing. name.equals then
                    // throws, and the inner catch skips that device.
                    Bundle properties = device.getProperties();
                    String name = properties.getString(MidiDeviceInfo.PROPERTY_NAME);

                    // 跳过重复设备
                    if (curMidi != null && curMidi.getId() == device.getId()) {
                        Log.d("MIDI", "跳过重复设备连接: " + device);
                        continue;
                    }

                    if(name.equals("null")) //跳过名称为 "null" 的设备
                    {
                        Log.d("MIDI", "当前是null");
                        continue;
                    }
                    // openDevice works asynchronously. The listener runs on the main thread
                    // through this Handler, usually after the loop and the SetActiveApp message
                    // have finished.
                    midiManager.openDevice(device, new MidiManager.OnDeviceOpenedListener() {
                        @Override
                        public void onDeviceOpened(MidiDevice midiDevice) {
                            if (midiDevice != null) {
                                opened.add(midiDevice);
                                if (midiDevice.getInfo().getOutputPortCount() > 0) {
                                    try {
                                        // Only output port 0 is used, even when a device has more
                                        // than one.
                                        tempOutputPort = midiDevice.openOutputPort(0);

                                        if (tempOutputPort != null) {
                                            opened.add(tempOutputPort);
                                            myReceiver = new MyReceiver();
                                            tempOutputPort.connect(myReceiver);
                                            // Recorded only once a port is connected, so a device
                                            // that failed to open can be tried again.
                                            curMidi = device;
                                        } else {
                                            Log.e("UnityActivity", "OutputPort 打开失败 (null)");
                                        }
                                    } catch (SecurityException e) {
                                        Log.e("UnityActivity", "openOutputPort SecurityException: " + e.getMessage());
                                    } catch (Exception e) {
                                        Log.e("UnityActivity", "openOutputPort Exception: " + e.getMessage());
                                    }
                                } else {
                                    Log.e("UnityActivity", "MIDI 设备没有输出端口");
                                }
                            } else {
                                Log.e("UnityActivity", "MIDI 设备打开失败");
                            }
                        }
                    }, new Handler(Looper.getMainLooper()));
                }
                catch (Exception e)
                {
                    // A failure on one device does not stop the others from being opened.
                    continue;
                }

            }
            // Sent once the opens have been started, not once they finish. An exception from
            // getDevices skips it.
            UnityPlayer.UnitySendMessage("AdsManager", "SetActiveApp","1");
        } catch (Exception e) {
        }
    }

    /**
     * Gates only the forwarding in MyReceiver.onSend. Incoming bytes are still parsed while it is
     * false.
     */
    boolean isOpen = false;

    /**
     * Resumes forwarding without touching any port or device.
     */
    public void StartSendMidi()
    {
        isOpen =true;
    }

    /**
     * Stops forwarding, but ports stay open and keep receiving.
     */
    public void StopSendMidi()
    {
        isOpen =false;
    }

    /**
     * Clears curMidi so the same device can be opened again. The receiver is detached before the
     * port closes, then every port and device in opened is closed. Errors are ignored, and the
     * result is always "success!".
     */
    public String CloseMidi(){
        isOpen = false;
        curMidi = null;
        try {
            if(tempOutputPort != null){
                tempOutputPort.onDisconnect(myReceiver);

                tempOutputPort.close();
                tempOutputPort = null;
            }
        } catch (Exception e) {
        }
        try {
            // ConnectMidi tracks the Bluetooth device here rather than in opened, so it is closed
            // separately.
            if(bluetoothDevice != null){
                bluetoothDevice.close();
                bluetoothDevice = null;
            }
        } catch (Exception e) {

        }
        // Runs even if the steps above failed, because their exceptions are swallowed.
        MidiTool.closeAll(opened);
        return "success!";
    }

    /**
     * Returns how many MIDI devices the system reports, and 0 if the MIDI feature is missing or
     * anything throws. It also sets midiManager, reports USB device names to Unity, and registers
     * the hot-plug callback once.
     */
    public int DeviceCount()
    {
        int count = 0;
        try {
            // Without the MIDI feature, midiManager stays unset. OpenMidi then fails with an
            // exception string.
            if (!UnityPlayerActivity.mMainActivity.getApplication().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
                deviceCount = 0;
                return 0;
            }
            // Must come before any other MIDI method, since they all read this field.
            midiManager = (MidiManager) UnityPlayerActivity. mMainActivity.getApplication().getApplicationContext().getSystemService(Context.MIDI_SERVICE);
            count = midiManager.getDevices().length;
            MidiDeviceInfo[] devices = midiManager.getDevices();
            for (MidiDeviceInfo device : devices) {
                try {
                    Bundle properties = device.getProperties();
                    String name = properties.getString(MidiDeviceInfo.PROPERTY_NAME);
                    // Only USB devices are sent to AddUSBDeviceInfo. Other types are only logged.
                    switch (device.getType()) {
                        case MidiDeviceInfo.TYPE_USB:
                            UnityPlayer.UnitySendMessage("AdsManager", "AddUSBDeviceInfo", name);
                            Log.d("MIDI", "USB 设备: " + name);
                            break;
                        case MidiDeviceInfo.TYPE_VIRTUAL:
                            Log.d("MIDI", "虚拟设备: " + name);
                            break;
                        case MidiDeviceInfo.TYPE_BLUETOOTH:
                            Log.d("MIDI", "蓝牙设备: " + name);
                            break;
                        default:
                            Log.d("MIDI", "未知类型: " + name);
                            break;
                    }
                } catch (Exception e) {
                }
            }



            try {
                // The flag is set before registering, so a failed registration is not tried again
                // on later calls.
                if (!midiCallbackRegistered) {
                    midiCallbackRegistered = true;

                    // Callbacks arrive on the main thread. They keep working after this method
                    // returns, for as long as the registration lasts.
                    midiManager.registerDeviceCallback(new MidiManager.DeviceCallback() {
                        @Override
                        public void onDeviceAdded(MidiDeviceInfo device) {
                            Bundle properties = device.getProperties();
                            String name = properties.getString(MidiDeviceInfo.PROPERTY_NAME);

                            // An added USB device opens automatically. Other added types are only
                            // logged.
                            switch (device.getType()) {
                                case MidiDeviceInfo.TYPE_USB:
                                    UnityPlayer.UnitySendMessage("AdsManager", "AddUSBDeviceInfo", name);
                                    try {
                                        // === 防止重复连接 ===
                                        if (curMidi != null && curMidi.getId() == device.getId()) {
                                            // Skips an added device whose id matches the connected
                                            // one.
                                            Log.d("MIDI", "跳过重复设备连接: " + name);
                                            return;
                                        }
                                        // The toast appears as soon as the open starts, before the
                                        // result of the open is known.
                                        android.widget.Toast.makeText(UnityPlayerActivity.mMainActivity, "自动检测，您的设备已成功连接：" + name, android.widget.Toast.LENGTH_LONG).show();
                                        // Same port-0 flow as MidiInfo. This path also sets
                                        // isOpen, so a plugged-in device starts forwarding at
                                        // once.
                                        midiManager.openDevice(device, new MidiManager.OnDeviceOpenedListener() {
                                            @Override
                                            public void onDeviceOpened(MidiDevice midiDevice) {
                                                if (midiDevice != null) {
                                                    opened.add(midiDevice);
                                                    if (midiDevice.getInfo().getOutputPortCount() > 0) {
                                                        try {
                                                            tempOutputPort = midiDevice.openOutputPort(0);

                                                            if (tempOutputPort != null) {
                                                                opened.add(tempOutputPort);
                                                                // Unlike MidiInfo, this path turns forwarding on as
                                                                // soon as the port opens.
                                                                isOpen = true;
                                                                myReceiver = new MyReceiver();
                                                                tempOutputPort.connect(myReceiver);

                                                                // 避免重复设备连接
                                                                curMidi = device;
                                                            } else {
                                                                Log.e("UnityActivity", "OutputPort 打开失败 (null)");
                                                            }
                                                        } catch (SecurityException e) {
                                                            Log.e("UnityActivity", "openOutputPort SecurityException: " + e.getMessage());
                                                        } catch (Exception e) {
                                                            Log.e("UnityActivity", "openOutputPort Exception: " + e.getMessage());
                                                        }
                                                    } else {
                                                        Log.e("UnityActivity", "MIDI 设备没有输出端口");
                                                    }
                                                } else {
                                                    Log.e("UnityActivity", "MIDI 设备打开失败");
                                                }
                                            }
                                        }, new Handler(Looper.getMainLooper()));
                                    } catch (Exception e) {
                                    }
                                    Log.d("MIDI", "USB 设备: " + name);


                                    // Returns rather than breaks, so only USB reaches the open
                                    // logic.
                                    return;
                                case MidiDeviceInfo.TYPE_VIRTUAL:
                                    Log.d("MIDI", "虚拟设备: " + name);
                                    break;
                                case MidiDeviceInfo.TYPE_BLUETOOTH:
                                    Log.d("MIDI", "蓝牙设备: " + name);
                                    break;
                                default:
                                    Log.d("MIDI", "未知类型: " + name);
                                    break;
                            }
                        }

                        // USB removals are reported to Unity. Only removal of the device in
                        // curMidi closes anything, and then CloseMidi closes every port and
                        // device, not just that one.
                        @Override
                        public void onDeviceRemoved(MidiDeviceInfo device) {
                            Bundle properties = device.getProperties();
                            String name = properties.getString(MidiDeviceInfo.PROPERTY_NAME);
                            switch (device.getType()) {
                                case MidiDeviceInfo.TYPE_USB:
                                    UnityPlayer.UnitySendMessage("AdsManager", "RemoveUSBDeviceInfo", name);
                                    Log.d("MIDI", "USB 设备: " + name);
                                    break;
                                case MidiDeviceInfo.TYPE_VIRTUAL:
                                    Log.d("MIDI", "虚拟设备: " + name);
                                    break;
                                case MidiDeviceInfo.TYPE_BLUETOOTH:
                                    Log.d("MIDI", "蓝牙设备: " + name);
                                    break;
                                default:
                                    Log.d("MIDI", "未知类型: " + name);
                                    break;
                            }
                            if (curMidi != null && curMidi.getId() == device.getId()) {
                                android.widget.Toast.makeText(UnityPlayerActivity.mMainActivity, "自动检测，您的设备已断开：" + name, android.widget.Toast.LENGTH_LONG).show();
                                CloseMidi();
                            }
                        }
                    }, new Handler(Looper.getMainLooper()));
                }
            } catch (Exception e) {
                // A failed callback registration still reports the count, but deviceCount keeps
                // its old value.
                return count;
            }
            // Resetting deviceCount makes the next OpenMidi treat any non-zero count as a change
            // and open the devices.
            deviceCount = 0;



            return count;
        } catch (Exception e) {
        }
        return  count;
    }
    /**
     * Bluetooth MIDI device opened by ConnectMidi. CloseMidi closes it.
     */
    MidiDevice bluetoothDevice = null;

    /**
     * Ensures only one DeviceCount call registers the device callback.
     */
    boolean midiCallbackRegistered = false;




    /**
     * Splits each incoming buffer into MIDI messages, tags each with timing data, and sends it as
     * JSON to AndroidBackFunc while isOpen is true.
     */
    public class MyReceiver extends MidiReceiver {

        private static final long NANOS_PER_MILLISECOND = 1000000;
        private static final long NANOS_PER_SECOND = 1000000000;

        /**
         * Last non-zero timestamp seen. It is compared against each new one to flag data that
         * arrives out of order.
         */
        private long mLastTimeStamp = 0;
        private long mStartTime;

        public MyReceiver() {
            mStartTime = System.nanoTime();
        }

        /**
         * @param msg       The MIDI data byte array
         * @param offset    The offset of the start of the data
         * @param count     The count of the amount of data
         * @param timestamp The timestamp applied to the MIDI data;
         * @throws IOException
         */

        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
            // Each buffer is consumed in place, with offset and count moving forward together, one
            // message at a time.
            JsonMidiInfo info;
            JsonMidiInfo tempJson;

            // Stops when count runs out or offset reaches the end of the array, whichever comes
            // first.
            while (count > 0 && offset < msg.length) {
                // A length of 0 from MidiTool skips a single byte. This moves past bytes that do
                // not start a message.
                int bytesUsed = MidiTool.getBytesPerMessage(msg[offset]);
                if (bytesUsed == 0) {
                    offset++;
                    count--;
                    continue;
                }
                // A message cut off at the end of the buffer is dropped, and the rest of the
                // buffer with it.
                if (count < bytesUsed) {
                    break;
                }

                info = new JsonMidiInfo();

                // A zero timestamp sets isRight to false and leaves delayTime and isTimestamp at
                // their defaults.
                if(timestamp == 0) {    //时间是0
                    info.isRight = false;
                } else  { //时间非0
                    info.isRight = true;
                    // delayTime is the time from now until the timestamp, in whole milliseconds,
                    // truncated toward zero. Example: a timestamp 7,900,000 ns ahead gives 7, and
                    // one 2,500,000 ns in the past gives -2.
                    long tempTimestamp = timestamp - System.nanoTime();
                    tempTimestamp /= NANOS_PER_MILLISECOND;
                    info.delayTime = (int) tempTimestamp;

                    //判断时间戳是不是老数据
                    if (timestamp < mLastTimeStamp) { //老数据
                        // Set when this timestamp is earlier than the one before it. Equal
                        // timestamps count as new.
                        info.isTimestamp = false;
                    } else { //新数据
                        info.isTimestamp = true;
                    }
                    // Updated even for out-of-order data, so the next message is compared against
                    // this one.
                    mLastTimeStamp = timestamp;
                }

                // A command of -1 from MidiTool means the bytes are not sent, but offset still
                // moves past them.
                tempJson = MidiTool.JsonFormatMessage(msg, offset, bytesUsed);
                if (tempJson.command != -1) {
                    info.command    = tempJson.command;
                    info.channel    = tempJson.channel;
                    info.note       = tempJson.note;
                    info.dynamics   = tempJson.dynamics;

                    String jsonText = info.ToJson().toString();
                    // Parsing and timestamp tracking happen either way. Only the send to Unity
                    // depends on isOpen.
                    if(isOpen)
                        UnityPlayer.UnitySendMessage("AdsManager", "AndroidBackFunc", jsonText);
                }
                offset += bytesUsed;
                count -= bytesUsed;
            }
        }
    }

    /**
     * From Android 12 on, Bluetooth uses BLUETOOTH_CONNECT instead of location. Earlier versions
     * need coarse location granted before openBluetooth.
     */
    private void requestLocationPermission() {
        // No location request is made on this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestBluetoothPermission(); // 跳过定位权限直接请求蓝牙权限
        } else {
            if (ActivityCompat.checkSelfPermission(UnityPlayerActivity. mMainActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(UnityPlayerActivity. mMainActivity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
            } else {
                openBluetooth(); // 权限已授予
            }
        }
    }

    // 请求蓝牙权限（Android 12+）
    private void requestBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(UnityPlayerActivity. mMainActivity, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(UnityPlayerActivity. mMainActivity,
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                        REQUEST_BLUETOOTH_PERMISSION);
            } else {
                openBluetooth();
            }
        } else {
            openBluetooth(); // Android < 12 直接打开蓝牙
        }
    }

    // 处理权限回调
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for one permission, so only the first grant result is checked. An
        // empty result, as from a cancelled dialog, counts as denied.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // A location grant chains to the Bluetooth request. Below Android 12, that request
            // leads straight to openBluetooth.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestBluetoothPermission(); // 定位权限通过后请求蓝牙
            } else {
                UnityPlayer.UnitySendMessage("AdsManager", "OnPermissionDenied", "");
            }
        } else if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openBluetooth(); // 蓝牙权限通过后执行业务逻辑
            } else {
                UnityPlayer.UnitySendMessage("AdsManager", "OnPermissionDenied", "");
            }
        }else  if (requestCode == REQUEST_BLUETOOTH_SCAN_PERMISSION) {
            // The scan code covers both the BLUETOOTH_SCAN and ACCESS_FINE_LOCATION requests.
            // startDiscovery checks both again and may ask again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDiscovery(); // 扫描权限通过后开始扫描
            } else {
                UnityPlayer.UnitySendMessage("AdsManager", "OnPermissionDenied", "");
            }
        }
    }
    // 蓝牙适配器，所有蓝牙操作的入口
    BluetoothAdapter adapter;
    /**
     * Entry point for Bluetooth. It sets the adapter that openBluetooth, startDiscovery and
     * CancelDiscoveryDevice use without a null check, so it must run before them.
     */
    public void OpenBlueTooth() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            //设备不支持蓝牙;
            UnityPlayer.UnitySendMessage("AdsManager", "BlueToothTips", "1");
            return;
        }

        requestLocationPermission();
    }


    /**
     * Asks the user to turn the adapter on if it is off, then tells Unity it may start discovery.
     */
    private void openBluetooth()
    {
        if (adapter == null) {
            //设备不支持蓝牙;
            UnityPlayer.UnitySendMessage("AdsManager", "BlueToothTips", "1");
            return;
        }

        if (!adapter.isEnabled()) {



            // On Android 12 and above, without BLUETOOTH_CONNECT it returns silently, and Unity
            // gets no DiscoveryBlueTooth message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(UnityPlayerActivity. mMainActivity, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return ;
                }
            }
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            // Request code 1000 is not handled by handlePermissionResult. Any result of the enable
            // request is left to the activity.
            UnityPlayerActivity. mMainActivity.startActivityForResult(enableBtIntent, 1000);
        }


        // Sent at once, without waiting for the user to answer the enable request.
        UnityPlayer.UnitySendMessage("AdsManager", "DiscoveryBlueTooth", "");
    }
    /**
     * From Android 12 on, BLUETOOTH_SCAN must be granted before discovery. Below that,
     * startDiscovery runs directly.
     */
    private void requestBluetoothScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 或更高版本
            // 检查是否已授予 BLUETOOTH_SCAN 权限
            if (ActivityCompat.checkSelfPermission(UnityPlayerActivity. mMainActivity, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                // 请求权限
                ActivityCompat.requestPermissions(UnityPlayerActivity. mMainActivity,
                        new String[]{Manifest.permission.BLUETOOTH_SCAN},
                        REQUEST_BLUETOOTH_SCAN_PERMISSION);
            } else {
                // 权限已授予
                startDiscovery();
            }
        } else {
            // Android 12 以下版本无需动态请求此权限
            startDiscovery();
        }
    }
    // 蓝牙扫描
    public void DiscoveryBlueTooth()
    {
        // Each call registers the receiver on the activity in place of any earlier registration.
        // Only ACTION_FOUND is handled by it.
        final IntentFilter BTFilter = new IntentFilter();
        BTFilter.addAction(BluetoothDevice.ACTION_FOUND); //发现设备广播
        BTFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); //设备配对状态改变广播
        BTFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED); //设备扫描模式改变广播
        BTFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // 设备蓝牙开关状态改变广播

        // 注册接收器
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored, so the first call works.
            UnityPlayerActivity. mMainActivity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
        UnityPlayerActivity. mMainActivity.registerReceiver(receiver, BTFilter);



        // The receiver is registered before the scan starts, so devices found right away are not
        // missed.
        requestBluetoothScanPermission();

    }
    /**
     * Relies on adapter, which only OpenBlueTooth sets.
     */
    public void startDiscovery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(UnityPlayerActivity. mMainActivity, android.Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // When the adapter is off, nothing happens and nothing is reported.
        if (adapter.isEnabled()) {
            // Fine location is required here on every Android version. A grant comes back through
            // handlePermissionResult and calls this method again.
            if (ActivityCompat.checkSelfPermission(UnityPlayerActivity. mMainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // 如果没有权限，请求权限
                ActivityCompat.requestPermissions(
                        UnityPlayerActivity. mMainActivity,
                        new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                        REQUEST_BLUETOOTH_SCAN_PERMISSION);
                return;
            }else{
                // 开始扫描
                adapter.startDiscovery();
                UnityPlayer.UnitySendMessage("AdsManager", "MidiPanelState", "");
            }
        }
    }

    /**
     * Returns without cancelling if BLUETOOTH_SCAN is missing on Android 12 and above.
     */
    public void CancelDiscoveryDevice()
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(UnityPlayerActivity. mMainActivity, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return ;
            }
        }


       // Throws if OpenBlueTooth has not set adapter.
       adapter.cancelDiscovery();
    }
    // 接收器

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Handles found devices on the UI thread. Each named device is sent to Unity as
        // "address#name" and kept in deviceList by address.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter also delivers bond, scan-mode and adapter-state broadcasts, and this
            // check ignores them.
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // 发现设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) return; // 忽略空设备

                // The permission is checked again inside the posted task, because the lambda runs
                // later than onReceive.
                UnityPlayerActivity.mMainActivity.runOnUiThread(() -> {
                    // 检查 BLUETOOTH_CONNECT 权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(UnityPlayerActivity.mMainActivity, Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) {
                            // 未授予权限时直接返回，不能访问 device.getName()
                            return;
                        }
                    }

                    // 只有在权限通过后才访问设备名称和地址
                    String name = device.getName(); // 获取设备名称
                    // The address is the key that BluetoothMessage later uses to pick the device.
                    String address = device.getAddress(); // 获取设备地址

                    // 排除无名称的设备
                    if (name == null) return;

                    // 通知 Unity 主线程

                    UnityPlayer.UnitySendMessage("AdsManager", "BlueToothDeviceInfo", address + "#" + name);

                    // 将设备加入设备列表
                    if (!deviceList.containsKey(address)) {
                        // The first device object found for an address is kept. A repeat sighting
                        // is still sent to Unity but does not replace it.
                        deviceList.put(address, device);
                    }
                });
            }
        }
    };



    /**
     * Device count last seen by OpenMidi. DeviceCount resets it to 0.
     */
    int deviceCount = 0;
    /**
     * Concurrent map, because the UI-thread receiver writes it and BluetoothMessage reads it from
     * Unity calls.
     */
    ConcurrentHashMap<String, BluetoothDevice> deviceList = new ConcurrentHashMap<>();


    /**
     * Thread started by the last BluetoothMessage call. It is only stored, never joined or
     * stopped.
     */
    Thread bluetoothThread = null;
    //蓝牙publics
    BluetoothDevice currentDevice;
    /**
     * Opens the Bluetooth MIDI device that discovery stored under deviceAddress. Status codes go
     * to BlueToothTips: "2" when MIDI is unavailable, "3" when the connection attempt throws. An
     * unknown address does nothing.
     */
    public void BluetoothMessage(String deviceAddress) {
        // Closes any current MIDI connection first, so only the Bluetooth device will feed the
        // receiver.
        CloseMidi();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Forwarding is turned on before the checks, so it stays on even if the method returns
        // early.
        isOpen = true;
        if (! adapter.isEnabled()) {

            return;
        }


        try {
            // 检查设备是否支持 MIDI
            if (!UnityPlayerActivity.mMainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
                // The return stops the connection when the MIDI feature is missing.
                UnityPlayer.UnitySendMessage("AdsManager", "BlueToothTips","2"); // 设备不支持 MIDI
                return;
            }

            // 检查 MIDI 管理器是否可用
            MidiManager midiManager = (MidiManager) UnityPlayerActivity.mMainActivity.getSystemService(Context.MIDI_SERVICE);
            if (midiManager == null) {
                UnityPlayer.UnitySendMessage("AdsManager", "BlueToothTips","2"); // MIDI 管理器不可用
                return;
            }
        }
        catch (Exception e)
        {
            // After an exception, the tip is sent but execution still goes on to the connection
            // attempt.
            UnityPlayer.UnitySendMessage("AdsManager", "BlueToothTips","2"); // MIDI 管理器不可用
        }

        // Only addresses seen by the discovery receiver can be connected.
        if(deviceList.containsKey(deviceAddress)) {
            BluetoothDevice device = deviceList.get(deviceAddress);

            currentDevice = device;

            // ConnectMidi reads currentDevice when the thread runs, so a second call in quick
            // succession could change which device it opens.
            bluetoothThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        ConnectMidi(currentDevice);
                    } catch (Exception e) {
                       // Only exceptions thrown while starting the open land here. Failures
                       // reported through the listener are only logged.
                       UnityPlayer.UnitySendMessage("AdsManager", "BlueToothTips","3");
                    }
                }
            });

            bluetoothThread.start();

        }
    }
    /**
     * Opens the device asynchronously. The listener sets bluetoothDevice and attaches a fresh
     * MyReceiver to output port 0, replacing tempOutputPort and myReceiver. It does not set
     * curMidi.
     */
    public void ConnectMidi(BluetoothDevice device)
    {
        MidiManager midiManager = (MidiManager) UnityPlayerActivity.mMainActivity.getSystemService(Context.MIDI_SERVICE);

        midiManager.openBluetoothDevice(
                device,
                new MidiManager.OnDeviceOpenedListener() {
                    @Override
                    public void onDeviceOpened(MidiDevice midiDevice) {
                        // bluetoothDevice is set only when the device has an output port. A device
                        // without one is logged and not stored.
                        if (midiDevice != null) {
                            // 设备成功打开

                            if (midiDevice.getInfo().getOutputPortCount() > 0) {
                                // 创建输出端口，可以开始接收数据
                                bluetoothDevice = midiDevice;
                                try {
                                    tempOutputPort = midiDevice.openOutputPort(0);

                                    if (tempOutputPort != null) {
                                        opened.add(tempOutputPort);
                                        myReceiver = new MyReceiver();
                                        tempOutputPort.connect(myReceiver);
                                    } else {
                                        Log.e("UnityActivity", "OutputPort 打开失败 (null)");
                                    }
                                } catch (SecurityException e) {
                                    Log.e("UnityActivity", "openOutputPort SecurityException: " + e.getMessage());
                                } catch (Exception e) {
                                    Log.e("UnityActivity", "openOutputPort Exception: " + e.getMessage());
                                }
                            } else {
                                Log.e("UnityActivity", "MIDI 设备没有输出端口");
                            }
                        } else {
                            Log.e("UnityActivity", "MIDI 设备打开失败");
                        }
                    }
                },
                new Handler(UnityPlayerActivity.mMainActivity.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                         // Message.toString gives a description of the message, not a status code
                         // like the other BlueToothTips values.
                         UnityPlayer.UnitySendMessage("AdsManager", "BlueToothTips",msg.toString());
                    }
                }
        );
    }

}
