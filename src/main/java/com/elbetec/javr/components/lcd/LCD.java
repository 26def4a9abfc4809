/*
 * Simulated character LCD: pin changes from the simulator are recorded and forwarded to an
 * LCDProcessor, which decodes them and writes text into an LCDDisplay whose canvas sits in a
 * labelled frame. Pins 4 to 6 carry register select, read/write and enable, and pins 7 to 14 carry
 * the eight data bits. Listener registration and power cycling do nothing.
 */
package com.elbetec.javr.components.lcd;

import com.elbetec.javr.PinConfig;
import com.elbetec.javr.components.CommonControls;
import com.elbetec.javr.components.Component;
import com.elbetec.javr.components.WireableComponent;
import com.elbetec.javr.simavr.SimAVR;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.paint.Color;

public class LCD implements WireableComponent {

    private final int columns;
    private final int rows;
    private final Color backlight;

    private final Node component;
    /**
     * Keyed by the component's own pin number; every entry is an input that starts low.
     */
    private final Map<Integer, PinConfig> portDesc = new HashMap<>();
    /**
     * Last level seen per pin; after seeding, get returns a value for every pin from 4 to 14,
     * which the enable case relies on.
     */
    private final Map<Integer, Boolean> portState = new HashMap<>();

    private final LCDDisplay display;
    private final LCDProcessor proc;

    /**
     * Columns and rows only size the display grid; the backlight colour is stored for getBacklight
     * but is not used for drawing here.
     */
    public LCD(int columns, int rows, Color backlight, String label, Component.Orientation orient) throws IOException {
        this.columns = columns;
        this.rows = rows;
        this.backlight = backlight;

        // TODO maybe RW pin must be set to GND?

        // TODO define common IS1602 pin configuration structure

        portDesc.put(4, new PinConfig(4, PinConfig.Direction.Input, "RS", false));
        portDesc.put(5, new PinConfig(5, PinConfig.Direction.Input, "R/W", false));
        portDesc.put(6, new PinConfig(6, PinConfig.Direction.Input, "EN", false));

        portDesc.put(7, new PinConfig(7, PinConfig.Direction.Input, "D0", false));
        portDesc.put(8, new PinConfig(8, PinConfig.Direction.Input, "D1", false));
        portDesc.put(9, new PinConfig(9, PinConfig.Direction.Input, "D2", false));
        portDesc.put(10, new PinConfig(10, PinConfig.Direction.Input, "D3", false));
        portDesc.put(11, new PinConfig(11, PinConfig.Direction.Input, "D4", false));
        portDesc.put(12, new PinConfig(12, PinConfig.Direction.Input, "D5", false));
        portDesc.put(13, new PinConfig(13, PinConfig.Direction.Input, "D6", false));
        portDesc.put(14, new PinConfig(14, PinConfig.Direction.Input, "D7", false));

        // Seeds portState with each pin's initial state.
        portDesc.entrySet().stream().forEach(e -> portState.put(e.getKey(), e.getValue().initialState));

        // Width 360; LCDDisplay derives the height and every cell size from it.
        display = new LCDDisplay(360, columns, rows);
        // The processor draws through display, so the display must exist first.
        proc = new LCDProcessor(display);

        component = CommonControls.getComponentFrame(label, display.getCanvas(), orient);
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public Color getBacklight() {
        return backlight;
    }

    @Override
    public void addPinStateChangeListener(int pinNumber, SimAVR.PinStateChangeListener listener) {
    }

    @Override
    public void setPinState(int pinNumber, boolean value) {
        // Stored even for numbers outside 4 to 14, which the switch then ignores.
        portState.put(pinNumber, value);
        switch (pinNumber) {
            case 4: proc.setRS(value); break;
            case 5: proc.setRW(value); break;
            case 6:
                // Only changed pins are reported, so the data pins are passed on as they stand
                // before each edge of E: in four-bit mode an unchanged pin is needed in both nibbles.
                for (int d = 7; d <= 14; d++) {
                    // Pin 11, for example, becomes data bit 4.
                    proc.setD(d - 7, portState.get(d));
                }
                // E is applied after the data bits, so a falling edge latches the byte just
                // loaded.
                proc.setE(value);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: proc.setD(pinNumber - 7, value); break;
        }
    }

    @Override
    public Node getDisplay() {
        return component;
    }

    @Override
    public void powerCycle(Map<Integer, Boolean> initialStates) {
        // no-op
    }
}
