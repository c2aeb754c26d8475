// Stand-in for the phone's MIDI service and the drum kits plugged into it, under Robolectric.
// Registered as the MIDI_SERVICE binder, it serves the real MidiManager: the kits it lists, opening
// them (by device or by Bluetooth address) and telling registered callbacks when a kit is plugged
// in or pulled out. Tests and the start plug kits in, pull them out and make them play.
package standin.midi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MidiKits {
    private static MidiKits current;

    private final List<Kit> kits = new CopyOnWriteArrayList<>();
    private final List<IMidiDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<IBinder, Kit> portTokens = new ConcurrentHashMap<>();
    private int nextId = 1;

    /** Registers a new, empty MIDI service; getSystemService(MIDI_SERVICE) serves it from then on. */
    public static MidiKits install() {
        current = new MidiKits();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                ReflectionHelpers.createDelegatingProxy(IMidiManager.class, current));
        return current;
    }

    public Kit plugUsb(String name) {
        return plug(MidiDeviceInfo.TYPE_USB, name, null);
    }

    public Kit plugBluetooth(String name, String address) {
        return plug(MidiDeviceInfo.TYPE_BLUETOOTH, name, address);
    }

    private synchronized Kit plug(int type, String name, String address) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        Kit kit = new Kit(new MidiDeviceInfo(type, nextId++, 0, 1, new String[0], new String[] {"out"},
                properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN), address);
        kits.add(kit);
        for (IMidiDeviceListener listener : listeners) {
            try {
                listener.onDeviceAdded(kit.info);
            } catch (RemoteException ignored) {
            }
        }
        return kit;
    }

    public void unplug(Kit kit) {
        kits.remove(kit);
        for (IMidiDeviceListener listener : listeners) {
            try {
                listener.onDeviceRemoved(kit.info);
            } catch (RemoteException ignored) {
            }
        }
    }

    // IMidiManager, as MidiManager calls it.

    public MidiDeviceInfo[] getDevices() {
        MidiDeviceInfo[] infos = new MidiDeviceInfo[kits.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = kits.get(i).info;
        }
        return infos;
    }

    public void registerListener(IBinder clientToken, IMidiDeviceListener listener) {
        listeners.add(listener);
    }

    public void openDevice(IBinder clientToken, MidiDeviceInfo device, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        Kit found = null;
        for (Kit kit : kits) {
            if (kit.info.getId() == device.getId()) {
                found = kit;
            }
        }
        opened(found, callback);
    }

    public void openBluetoothDevice(IBinder clientToken, BluetoothDevice device, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        Kit found = null;
        for (Kit kit : kits) {
            if (device.getAddress().equals(kit.address)) {
                found = kit;
            }
        }
        opened(found, callback);
    }

    private void opened(Kit kit, IMidiDeviceOpenCallback callback) throws RemoteException {
        if (kit == null) {
            callback.onDeviceOpened(null, null);
        } else {
            callback.onDeviceOpened(ReflectionHelpers.createDelegatingProxy(IMidiDeviceServer.class, kit), new Binder());
        }
    }

    static Kit kitOfPort(IBinder token) {
        return current.portTokens.get(token);
    }

    /** One drum kit with one output port. */
    public class Kit {
        final MidiDeviceInfo info;
        final String address;
        final List<ShadowMidiOutputPort> ports = new CopyOnWriteArrayList<>();

        Kit(MidiDeviceInfo info, String address) {
            this.info = info;
            this.address = address;
        }

        /** Hands the bytes, as one send stamped now, to every receiver connected to an open port. */
        public void play(byte... message) throws java.io.IOException {
            long now = System.nanoTime();
            for (ShadowMidiOutputPort port : ports) {
                port.send(message, now);
            }
        }

        // IMidiDeviceServer, as MidiDevice calls it.

        public MidiDeviceInfo getDeviceInfo() {
            return info;
        }

        public FileDescriptor openOutputPort(IBinder token, int portNumber) {
            portTokens.put(token, this);
            return new FileDescriptor();
        }
    }
}
