package com.zenvelix.cn;

import java.io.Closeable;
import java.util.List;

/**
 * Splits raw MIDI bytes into messages, formats channel messages as JsonMidiInfo, and closes the
 * MIDI devices and ports that were opened.
 */
public class MidiTool {

    /**
     * Lengths of the system messages 0xF0 to 0xFF, the status byte included. A SysEx start
     * counts alone: the data bytes after it are skipped as data bytes.
     */
    private static final int[] SYSTEM_LENGTHS = {1, 2, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * The length of the message that starts with this status byte, or 0 for a data byte.
     */
    public static int getBytesPerMessage(byte status) {
        int b = status & 0xFF;
        if (b < 0x80) {
            return 0;
        }
        if (b >= 0xF0) {
            return SYSTEM_LENGTHS[b - 0xF0];
        }
        int command = b & 0xF0;
        return (command == 0xC0 || command == 0xD0) ? 2 : 3;
    }

    /**
     * Formats the channel message at offset. command is -1 when the bytes hold no whole channel
     * message.
     */
    public static JsonMidiInfo JsonFormatMessage(byte[] data, int offset, int count) {
        JsonMidiInfo info = new JsonMidiInfo();
        info.command = -1;
        if (offset < 0 || offset >= data.length) {
            return info;
        }
        int status = data[offset] & 0xFF;
        int length = getBytesPerMessage(data[offset]);
        if (status < 0x80 || status >= 0xF0 || count < length || offset + length > data.length) {
            return info;
        }
        info.command = status & 0xF0;
        info.channel = status & 0x0F;
        info.note = data[offset + 1] & 0x7F;
        info.dynamics = length == 3 ? data[offset + 2] & 0x7F : 0;
        return info;
    }

    /**
     * Closes every device and port in the list, the last opened first, ignoring errors, then
     * empties the list.
     */
    public static void closeAll(List<Closeable> opened) {
        synchronized (opened) {
            for (int i = opened.size() - 1; i >= 0; i--) {
                try {
                    opened.get(i).close();
                } catch (Exception e) {
                }
            }
            opened.clear();
        }
    }
}
