// Stand-in for a MIDI output port's file descriptor, under Robolectric: instead of reading the
// kit's bytes from a pipe, the port gets them from MidiKits.Kit.play and hands them to each
// connected receiver until it is disconnected or closed.
package standin.midi;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MidiOutputPort.class)
public class ShadowMidiOutputPort {
    private final List<MidiReceiver> receivers = new CopyOnWriteArrayList<>();
    private MidiKits.Kit kit;

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        kit = MidiKits.kitOfPort(token);
        kit.ports.add(this);
    }

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        receivers.add(receiver);
    }

    @Implementation
    protected void onDisconnect(MidiReceiver receiver) {
        receivers.remove(receiver);
    }

    @Implementation
    protected void close() {
        receivers.clear();
        kit.ports.remove(this);
    }

    void send(byte[] message, long timestamp) throws IOException {
        for (MidiReceiver receiver : receivers) {
            receiver.send(message, 0, message.length, timestamp);
        }
    }
}
