/*
 * Shows an LED as a circle on a small canvas inside a labelled frame. The constructor takes a dark
 * and a light shade from the given colour's hue, builds the frame and paints once. setPinState
 * stores the level and repaints, with activeLow inverting which level lights it. The LED only
 * receives pin levels and raises none, so listener registration and power cycling do nothing.
 */
package com.elbetec.javr.components.led;

import com.elbetec.javr.components.CommonControls;
import com.elbetec.javr.components.Component;
import com.elbetec.javr.components.WireableComponent;
import com.elbetec.javr.simavr.SimAVR;

import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.transform.Affine;
import javafx.util.Pair;

public class LED implements WireableComponent
{
    private boolean state = false;
    private final Node component;
    private static final int lineWidth = 3;
    private final float width;
    private final float height;
    private final Canvas canvas;
    private final Color darkColour;
    private final Color lightColour;
    private final boolean activeLow;

    public LED(boolean activeLow, Color colour, String label, Component.Orientation orient)
    {
        this.activeLow = activeLow;
        this.width = 20.0f;
        this.height = width;

        Pair<Color, Color> colours = getColours(colour);
        darkColour = colours.getKey();
        lightColour = colours.getValue();

        // The extra 6 pixels and the 3-pixel translate leave a margin so the 3-pixel stroke,
        // centred on the circle's edge, is not clipped: a 20-pixel circle sits in a 26-pixel
        // canvas.
        canvas = new Canvas(width + 6, height + 6);
        component = CommonControls.getComponentFrame(label, canvas, orient);
        paintComponent();
    }

    private void paintComponent()
    {
        // Queued onto the JavaFX thread so setPinState can be called from the simulator thread;
        // the transform is saved here and restored at the end so the translate does not add up
        // over repeated repaints.
        Platform.runLater(() ->
        {
            GraphicsContext gc = canvas.getGraphicsContext2D();
            Affine base = gc.getTransform();

            gc.translate(3, 3);

            boolean modState = activeLow ? !state : state;

            if (modState)
            {
                gc.setFill(lightColour);
                gc.setStroke(lightColour.darker());
            }
            else
            {
                gc.setFill(darkColour);
                gc.setStroke(darkColour.darker());
            }

            gc.fillOval(0, 0, width, height);
            gc.setLineWidth(lineWidth);
            gc.strokeOval(0, 0, width, height);

            if (modState)
            {
                // When lit, two smaller, paler ovals toward the top-left draw a highlight: with
                // width 20 the first is about 6.7 pixels wide at offset 4, the second 4 pixels
                // wide at offset 5.
                gc.setFill(lightColour.desaturate());
                gc.fillOval(width / 5.0f, height / 5.0f, width / 3.0f, height / 3.0f);
                gc.setFill(lightColour.desaturate().desaturate().desaturate());
                gc.fillOval(width / 4.0f, height / 4.0f, width / 5.0f, height / 5.0f);
            }

            gc.setTransform(base);
        });
    }

    /**
     * Keeps only the hue, at full saturation, with brightness 0.2 for off and 1.0 for on, so
     * Color.RED (hue 0) gives a very dark red and a pure red.
     */
    private Pair<Color, Color> getColours(Color colour)
    {
        double hue = colour.getHue();
        Color dark = Color.hsb(hue, 1.0, 0.2);
        Color light = Color.hsb(hue, 1.0, 1.0);

        return new Pair<>(dark, light);
    }

    @Override
    public void setPinState(int pinNumber, boolean value)
    {
        // The pin number is ignored; any pin drives the one LED.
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

    }

    @Override
    public void powerCycle(Map<Integer, Boolean> initialStates)
    {

    }
}
