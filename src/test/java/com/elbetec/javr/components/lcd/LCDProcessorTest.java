/*
 * Feeds an LCDProcessor HD44780-style 4-bit bus traffic by setting RS, D4 to D7 and E. It checks
 * what the processor passes to a display subclass that only records each row. Every test runs the
 * same start-up sequence first, then sends characters and commands one byte at a time as two
 * nibbles.
 */
package com.elbetec.javr.components.lcd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LCDProcessorTest {

    /** Keeps what the processor hands to the display. */
    private static class RecordingDisplay extends LCDDisplay {
        /**
         * Holds the latest array passed for each row number; start throws if that row was never
         * set.
         */
        final Map<Integer, short[]> lines = new HashMap<>();

        RecordingDisplay() throws IOException {
            super(360, 16, 2);
        }

        @Override
        public void setDisplay(int lineNumber, short[] data) {
            lines.put(lineNumber, data);
        }

        String start(int line, int length) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++)
                sb.append((char) lines.get(line)[i]);
            return sb.toString();
        }
    }

    private final RecordingDisplay display;
    private final LCDProcessor proc;

    LCDProcessorTest() throws IOException {
        display = new RecordingDisplay();
        proc = new LCDProcessor(display);
    }

    /** Puts a nibble on D4 to D7 and latches it with a falling E. */
    private void nibble(int value) {
        for (int bit = 0; bit < 4; bit++)
            proc.setD(4 + bit, (value & (1 << bit)) != 0);
        proc.setE(true);
        proc.setE(false);
    }

    private void write(boolean rs, int value) {
        proc.setRS(rs);
        // The high nibble goes first, then the low one, so 'H' (0x48) is sent as 4 then 8.
        nibble(value >> 4);
        nibble(value & 0x0f);
    }

    private void fourBitStartUp() {
        // Three 3s and then a 2 switch the controller into 4-bit mode, and every later byte
        // arrives as two nibbles.
        nibble(3);
        nibble(3);
        nibble(3);
        nibble(2);
        // In order: function set for 4 bits and two lines, display on, clear, increment entry
        // mode, and address 0.
        for (int command : new int[] {0x28, 0x0C, 0x01, 0x06, 0x80})
            write(false, command);
    }

    @Test
    void fourBitStartUpThenTextOnBothRows() {
        fourBitStartUp();
        write(true, 'H');
        write(true, 'i');
        // 0xC0 sets the address to 0x40, the start of the second row.
        write(false, 0xC0);
        write(true, 'Y');
        write(true, 'o');

        assertEquals("Hi", display.start(0, 2));
        assertEquals("Yo", display.start(1, 2));
    }

    @Test
    void clearDisplayBlanksTheRowsAndWritesFromTheStart() {
        fourBitStartUp();
        write(true, 'H');
        write(true, 'i');
        write(false, 0x01);
        // Clear zero-fills the row and resets the address to 0, so the next 'Y' lands in column 0.
        assertEquals("\0\0", display.start(0, 2));

        write(true, 'Y');
        assertEquals("Y\0", display.start(0, 2));
    }

    @Test
    void cursorShiftAndCustomCharacterDataLeaveTheText() {
        fourBitStartUp();
        // 0x14 shifts the cursor right. 0x40 selects character-generator memory, so the two 0x1f
        // bytes go there and not into row text. 0x80 returns to row 0, column 0.
        write(false, 0x14);
        write(false, 0x40);
        write(true, 0x1f);
        write(true, 0x1f);
        write(false, 0x80);
        write(true, 'H');
        assertEquals("H\0", display.start(0, 2));
    }
}
