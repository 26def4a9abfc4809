/*
 * Shows a two-position switch that the user toggles by clicking, and reports each toggle to one
 * registered listener. A click flips the stored state, repaints and calls the listener, while
 * setPinState and powerCycle set the state from outside and only repaint. Painting is queued onto
 * the JavaFX thread, and activeLow inverts which half is drawn as on.
 */
package com.elbetec.javr.components.pushswitch;

import com.elbetec.javr.components.CommonControls;
import com.elbetec.javr.components.Component;
import com.elbetec.javr.components.WireableComponent;
import com.elbetec.javr.simavr.SimAVR;

import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.transform.Affine;

public class PushSwitch implements WireableComponent
{
    private boolean state = false;

    private final Node component;
    private static final int lineWidth = 5;
    private final float width;
    private final float height;
    private final float arcw;
    private final Canvas canvas;
    private SimAVR.PinStateChangeListener listener;
    private final boolean activeLow;

    public PushSwitch(boolean activeLow, String label, Component.Orientation orient)
    {
        this.activeLow = activeLow;
        this.width = 70.0f;
        this.height = width / 3.0f;
        this.arcw = width * 0.15f;

        canvas = new Canvas(width + 10, height + 10);
        // Checking for a count of 1 makes a double click toggle once, not twice, because the
        // second click of the pair reports a count of 2.
        canvas.addEventHandler(MouseEvent.MOUSE_CLICKED, e ->
        {
            if (e.getClickCount() == 1)
            {
                state = !state;
                paintComponent();
                listener.changed(state);
            }
        });

        component = CommonControls.getComponentFrame(label, canvas, orient);
        paintComponent();
    }

    private void paintComponent()
    {
        Platform.runLater(() ->
        {
            GraphicsContext gc = canvas.getGraphicsContext2D();
            Affine base = gc.getTransform();

            // The 3-pixel offset keeps the 5-pixel border, centred on the rectangle's edge, inside
            // the canvas, which is 10 pixels larger than the switch.
            gc.translate(3, 3);

            gc.setFill(Color.WHITE);
            gc.fillRoundRect(0, 0, width, height, arcw, arcw);

            boolean modState = activeLow ? !state : state;

            // On fills the right half green and off fills the left half grey, over the white
            // background drawn just before.
            if (modState)
            {
                gc.setFill(Color.GREEN.brighter().brighter());
                gc.fillRoundRect(width / 2.0f, 0, width / 2.0f, height, arcw, arcw);
            }
            else
            {
                gc.setFill(Color.gray(0.25));
                gc.fillRoundRect(0, 0, width / 2.0f, height, arcw, arcw);
            }

            gc.setStroke(Color.BLACK);
            gc.setLineWidth(lineWidth);
            gc.strokeRoundRect(0, 0, width, height, arcw, arcw);

            gc.setTransform(base);
        });
    }

    @Override
    public void setPinState(int pinNumber, boolean value)
    {
        // Unlike a click, this does not call the listener, so a state set from outside is not
        // reported back.
        state = value;
        paintComponent();
    }

    @Override
    public Node getDisplay()
    {
        return component;
    }

    @Override
    public void addPinStateChangeListener(int pinNumber, SimAVR.PinStateChangeListener listener)
    {
        // Holds a single listener: a later call replaces the earlier one, and the pin number is
        // ignored.
        this.listener = listener;
    }

    @Override
    public void powerCycle(Map<Integer, Boolean> initialStates)
    {
        // Takes the starting state from the entry for pin 1.
        state = initialStates.get(1);
        paintComponent();
    }
}
