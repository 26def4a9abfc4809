/*
 * Logs bytes that arrive on an SPI bus as hexadecimal text while the select pin is low.
 * setPinState tracks the select level, and received formats each byte, eight to a line, and
 * appends the text on the JavaFX thread.
 */
package com.elbetec.javr.components.spispy;

import com.elbetec.javr.components.CommonControls;
import com.elbetec.javr.components.Component;
import com.elbetec.javr.components.WireableComponent;
import com.elbetec.javr.simavr.SimAVR;

import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.text.Font;

public class SPISpy implements WireableComponent, SimAVR.ByteListener
{
    private boolean receiving = false;
    private final Node component;
    private boolean selected;
    private final TextArea textArea;
    private int bytes = 0;
    private StringBuilder sb = new StringBuilder();

    public SPISpy(int height, String label, Component.Orientation orient)
    {
        textArea = new TextArea();
        textArea.setFont(Font.font("Monospaced"));

        component = CommonControls.getComponentFrame(label, textArea, orient);
    }

    @Override
    public void setPinState(int pinNumber, boolean value)
    {
        // Select is active low: a low level enables logging, and the pin number is ignored.
        selected = !value;
    }

    @Override
    public Node getDisplay()
    {
        return component;
    }

    @Override
    public void addPinStateChangeListener(int pinNumber, SimAVR.PinStateChangeListener listener)
    {

    }

    @Override
    public void powerCycle(Map<Integer, Boolean> initialStates)
    {

    }

    @Override
    public void received(byte value)
    {
        if (selected)
        {
            // The builder is reused and cleared for each byte, and its text is copied into an
            // immutable string before it is queued, so a later call cannot change what is
            // appended.
            sb.setLength(0);

            // receiving is set once and never cleared, so the header appears only before the first
            // logged byte.
            if (!receiving)
            {
                receiving = true;
                sb.append("\nReceived:\n");
            }

            // %02X prints a byte as unsigned: (byte) 0xA5, which is -91, appears as "A5 ".
            sb.append(String.format("%02X ", value));

            bytes++;

            if (bytes >= 8)
            {
                bytes = 0;
                sb.append("\n");
            }

            String string = sb.toString();
            Platform.runLater(() -> textArea.appendText(string));
        }
    }
}
