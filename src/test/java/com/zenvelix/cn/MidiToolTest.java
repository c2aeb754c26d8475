/*
 * Checks MidiTool's byte handling without an Android runtime: how long a message is, judged by its
 * status byte, and how a channel message is formatted. It also covers the cases where formatting
 * gives command -1.
 */
package com.zenvelix.cn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MidiToolTest {

    @Test
    public void messageLengthsFollowTheStatusByte() {
        // Channel statuses give 3 except C0 and D0, which give 2. Statuses from F0 up come from
        // the system table, and anything below 0x80 gives 0.
        assertEquals(3, MidiTool.getBytesPerMessage((byte) 0x99)); // note on
        assertEquals(3, MidiTool.getBytesPerMessage((byte) 0xE0)); // pitch bend
        assertEquals(2, MidiTool.getBytesPerMessage((byte) 0xC3)); // program change
        assertEquals(2, MidiTool.getBytesPerMessage((byte) 0xD0)); // channel pressure
        assertEquals(3, MidiTool.getBytesPerMessage((byte) 0xF2)); // song position
        assertEquals(1, MidiTool.getBytesPerMessage((byte) 0xFE)); // active sensing
        assertEquals(0, MidiTool.getBytesPerMessage((byte) 0x26)); // data byte
    }

    @Test
    public void channelMessagesAreFormatted() {
        // Offset 1 skips the leading zero, and a count of 3 covers the whole note-on message.
        JsonMidiInfo noteOn = MidiTool.JsonFormatMessage(new byte[] {0, (byte) 0x99, 38, 100}, 1, 3);
        assertEquals(144, noteOn.command);
        assertEquals(9, noteOn.channel);
        assertEquals(38, noteOn.note);
        assertEquals(100, noteOn.dynamics);

        JsonMidiInfo program = MidiTool.JsonFormatMessage(new byte[] {(byte) 0xC1, 5}, 0, 2);
        assertEquals(192, program.command);
        assertEquals(1, program.channel);
        // For a two-byte message the second byte still goes to note, and dynamics stays 0.
        assertEquals(5, program.note);
        assertEquals(0, program.dynamics);
    }

    @Test
    public void whatCannotBeFormattedIsMinusOne() {
        // A data byte at the offset is not a status, so the result is -1.
        assertEquals(-1, MidiTool.JsonFormatMessage(new byte[] {38, 100}, 0, 2).command);
        // System statuses are rejected even when all their bytes are present.
        assertEquals(-1, MidiTool.JsonFormatMessage(new byte[] {(byte) 0xF2, 1, 2}, 0, 3).command);
        // A note on needs 3 bytes, and only 2 are given.
        assertEquals(-1, MidiTool.JsonFormatMessage(new byte[] {(byte) 0x99, 38}, 0, 2).command);
    }
}
