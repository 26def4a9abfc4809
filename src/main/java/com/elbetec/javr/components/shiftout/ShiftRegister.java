/*
 * Simulates an 8-bit serial-in, parallel-out shift register with a separate output latch, and can
 * show each output on an LED. Pin 14 sets the serial data level, a rising edge on pin 11 shifts
 * that level into the low bit, and a rising edge on pin 12 copies the shift register into the
 * latch. The latch step then passes each of the 8 bits to listeners and LEDs. The data on pin 14
 * must therefore be set before pin 11 rises.
 */
package com.elbetec.javr.components.shiftout;

import com.elbetec.javr.components.CommonControls;
import com.elbetec.javr.components.Component;
import com.elbetec.javr.components.WireableComponent;
import com.elbetec.javr.components.led.LED;
import com.elbetec.javr.simavr.SimAVR;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ShiftRegister implements WireableComponent
{
    /**
     * Bit 0 holds the newest serial bit, and a bit shifted past bit 7 is lost when the result is
     * narrowed back to a byte.
     */
    private byte shiftRegister = 0;
    /**
     * Last level seen on pin 11; the same pattern applies to pin 12 below. Each is stored on every
     * call so that only a low-to-high change counts as an edge.
     */
    private boolean previousShiftSignal = false;
    private byte storageRegister = 0;
    private boolean previousStorageSignal = false;
    private boolean serialInput = false;
    /**
     * Pin number whose label names output i: Q0 uses pin 15, and Q1 to Q7 use pins 1 to 7.
     */
    private final static List<Integer> outMap = Arrays.asList(15, 1, 2, 3, 4, 5, 6, 7);
    private final List<LED> leds = new ArrayList<>();
    private final Node component;
    private Map<Integer, List<SimAVR.PinStateChangeListener>> changeListeners = new HashMap<>();
    private boolean ledsEnabled = true;

    public ShiftRegister(String label, Map<Integer, String> pinLabels, boolean ledsEnabled, Component.Orientation orient)
    {
        this.ledsEnabled = ledsEnabled;

        HBox hbox = new HBox();

        // With LEDs disabled the list stays empty, so the latch step must check ledsEnabled before
        // it indexes the list.
        if (ledsEnabled)
        {
            VBox vbox = new VBox();

            for (int i = 0; i < 8; i++)
            {
                String pinLabel = pinLabels.getOrDefault(outMap.get(i), "");

                // A missing or empty label falls back to Q0 through Q7.
                if (pinLabel.isEmpty())
                {
                    pinLabel = "Q" + i;
                }

                LED led = new LED(false, Color.RED, pinLabel, Component.Orientation.Horizontal);
                leds.add(led);
                vbox.getChildren().add(led.getDisplay());
            }

            hbox.getChildren().add(vbox);
        }

        component = CommonControls.getComponentFrame(label, hbox, orient);
    }

    @Override
    public void addPinStateChangeListener(int pinNumber, SimAVR.PinStateChangeListener listener)
    {
        List<SimAVR.PinStateChangeListener> list = changeListeners.get(pinNumber);

        if (list == null)
        {
            list = new ArrayList<>();
            changeListeners.put(pinNumber, list);
        }

        list.add(listener);
    }

    @Override
    public void setPinState(int pinNumber, boolean value)
    {
        switch (pinNumber)
        {
            case 11 ->
            {
                if (rising(previousShiftSignal, value))
                {
                    // Example: 0b00000011 with the serial input high becomes 0b00000111; with the
                    // input low the low bit is cleared, giving 0b00000110.
                    shiftRegister <<= 1;

                    if (serialInput)
                        shiftRegister |= 1;
                    else
                        shiftRegister &= 0xFE;
                }
                previousShiftSignal = value;
            }
            case 12 ->
            {
                if (rising(previousStorageSignal, value))
                {
                    storageRegister = shiftRegister;

                    // Reads the latched value from bit 0 upward, shifting right after each pass,
                    // so listeners stored under key i and LED i get bit i. Sign extension from the
                    // byte shift fills only high bits, which are not read within 8 passes.
                    for (int i = 0; i < 8; i++)
                    {
                        boolean lsb = (storageRegister & 0x01) > 0;
                        List<SimAVR.PinStateChangeListener> listeners = changeListeners.get(i);

                        if (listeners != null)
                            listeners.forEach(l -> l.changed(lsb));

                        if (ledsEnabled)
                            leds.get(i).setPinState(1, lsb);

                        storageRegister >>= 1;
                    }
                }
                previousStorageSignal = value;
            }
            case 14 ->
            {
                serialInput = value;
            }
        }
    }

    private static boolean rising(boolean priorState, boolean newState)
    {
        if (!priorState && newState)
            return true;
        else
            return false;
    }

    @Override
    public Node getDisplay()
    {
        return component;
    }

    @Override
    public void powerCycle(Map<Integer, Boolean> initialStates)
    {

    }
}
