package com.elbetec.javr;

import static com.elbetec.javr.TestSupport.await;
import static com.elbetec.javr.TestSupport.onFx;
import static com.elbetec.javr.TestSupport.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbetec.javr.TestSupport.Sim;
import com.elbetec.javr.components.Component;
import com.elbetec.javr.components.lcd.LCDDisplay;
import com.elbetec.javr.components.led.LED;
import com.elbetec.javr.components.pushswitch.PushSwitch;
import com.elbetec.javr.components.shiftout.ShiftRegister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WidgetConfigTest {

    @BeforeAll
    static void fx() throws InterruptedException {
        TestSupport.startFx();
    }

    private static Node child(Node parent, int... indexes) {
        for (int index : indexes)
            parent = ((Parent) parent).getChildrenUnmodifiable().get(index);
        return parent;
    }

    /** Brightness of a canvas pixel, read once the paints queued before it have run. */
    private static double brightness(Node canvas, int x, int y) {
        return onFx(() -> ((Canvas) canvas).snapshot(null, null).getPixelReader().getColor(x, y).getBrightness());
    }

    @Test
    void ledFollowsItsPinAndActiveLowInverts() throws Exception {
        Properties project = props("mcu.pin.19.dir=output", "widgets=on:LED, off:LED", "on.pin.1.connect=mcu.pin.19",
                "off.activeLow=true", "off.pin.1.connect=mcu.pin.19");
        try (Sim sim = new Sim("uart", project)) {
            List<Component> leds = WidgetConfig.from(sim.avr(), project).getComponents();
            Node on = child(leds.get(0).getDisplay(), 0);
            Node off = child(leds.get(1).getDisplay(), 0);
            assertTrue(brightness(on, 16, 16) < 0.5);
            sim.run();
            await("the LED lit", () -> brightness(on, 16, 16) > 0.5);
            assertTrue(brightness(off, 16, 16) < 0.5);
        }
    }

    @Test
    void pushSwitchDrivesItsPinAndResetsToThePinsInitialState() throws Exception {
        Properties project = props("mcu.pin.4.initialstate=low", "mcu.pin.14.dir=output", "widgets=sw:PushSwitch",
                "sw.pin.1.connect=mcu.pin.4");
        List<Boolean> copied = new CopyOnWriteArrayList<>();
        try (Sim sim = new Sim("copy", project)) {
            WidgetConfig widgets = WidgetConfig.from(sim.avr(), project);
            Node canvas = child(widgets.getComponents().get(0).getDisplay(), 0);
            sim.onSim(avr -> avr.addPinStateChangeListener(14, copied::add));
            sim.run();
            await("the initial low copied", () -> copied.contains(false));

            onFx(() -> {
                Event.fireEvent(canvas, new MouseEvent(MouseEvent.MOUSE_CLICKED, 10, 10, 10, 10, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, true, false, false, null));
                return null;
            });
            await("the click copied", () -> copied.get(copied.size() - 1));
            assertTrue(brightness(canvas, 15, 14) > 0.5);

            onFx(() -> {
                widgets.resetComponents(sim.config);
                return null;
            });
            assertTrue(brightness(canvas, 15, 14) < 0.5);
        }
    }

    @Test
    void shiftRegisterLatchesClockedBitsOntoItsOutputsAndOnward() throws Exception {
        Properties project = props("widgets=sr:ShiftRegister, led:LED", "sr.ledsEnabled=true", "led.pin.1.connect=sr.pin.1");
        List<Component> components = WidgetConfig.from(null, project).getComponents();
        ShiftRegister register = (ShiftRegister) components.get(0);
        for (int bit = 7; bit >= 0; bit--) {
            register.setPinState(14, bit == 1);
            register.setPinState(11, true);
            register.setPinState(11, false);
        }
        assertTrue(brightness(child(components.get(1).getDisplay(), 0), 16, 16) < 0.5);
        register.setPinState(12, true);

        assertTrue(brightness(child(components.get(1).getDisplay(), 0), 16, 16) > 0.5);
        Node outputs = child(register.getDisplay(), 1, 0);
        assertEquals("Q1", ((Label) child(outputs, 1, 1)).getText());
        assertTrue(brightness(child(outputs, 1, 0), 16, 16) > 0.5);
        assertTrue(brightness(child(outputs, 0, 0), 16, 16) < 0.5);
    }

    @Test
    void lcdShowsFourBitTextFromPinsReportedOnlyWhenTheyChange() throws Exception {
        Properties project = props("widgets=lcd:LCD", "lcd.pin.5.connect=GND");
        Component lcd = WidgetConfig.from(null, project).getComponents().get(0);
        Map<Integer, Boolean> levels = new HashMap<>();
        BiConsumer<Integer, Boolean> pin = (number, level) -> {
            if (levels.put(number, level) != level)
                ((Wireable) lcd).setPinState(number, level);
        };
        IntConsumer nibble = value -> {
            for (int bit = 0; bit < 4; bit++)
                pin.accept(11 + bit, (value & (1 << bit)) != 0);
            pin.accept(6, true);
            pin.accept(6, false);
        };
        BiConsumer<Boolean, String> write = (rs, bytes) -> bytes.chars().forEach(b -> {
            pin.accept(4, rs);
            nibble.accept(b >> 4);
            nibble.accept(b & 0x0f);
        });
        for (int start : new int[] {3, 3, 3, 2})
            nibble.accept(start);
        write.accept(false, "\u0028\u000C\u0001\u0006\u0080");
        write.accept(true, "Hi");
        write.accept(false, "\u00C0");
        write.accept(true, "Yo");

        LCDDisplay expected = onFx(() -> new LCDDisplay(360, 16, 2));
        short[] row0 = new short[64];
        short[] row1 = new short[16];
        row0[0] = 'H';
        row0[1] = 'i';
        row1[0] = 'Y';
        row1[1] = 'o';
        expected.setDisplay(0, row0);
        expected.setDisplay(1, row1);
        Node shown = child(lcd.getDisplay(), 1);
        assertEquals(pixels(expected.getCanvas()), pixels(shown));
    }

    private static List<Integer> pixels(Node canvas) {
        return onFx(() -> {
            WritableImage image = ((Canvas) canvas).snapshot(null, null);
            List<Integer> argb = new ArrayList<>();
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++)
                    argb.add(image.getPixelReader().getArgb(x, y));
            return argb;
        });
    }

    @Test
    void spiSpyShowsOnlyBytesSentWhileSelected() throws Exception {
        Properties project = props("widgets=spy:SPISpy", "spy.pin.1.connect=mcu.pin.16");
        List<Byte> sent = new CopyOnWriteArrayList<>();
        try (Sim sim = new Sim("spi", project)) {
            Node text = child(WidgetConfig.from(sim.avr(), project).getComponents().get(0).getDisplay(), 1);
            sim.onSim(avr -> avr.addSPIListener(sent::add));
            sim.run();
            await("all SPI bytes", () -> sent.size() == 4);
            assertEquals("\nReceived:\nA5 5A ", onFx(() -> ((TextArea) text).getText()));
        }
    }

    @Test
    void malformedAndUnknownEntriesAreSkipped() throws Exception {
        Properties project = props("widgets=a:LED, b:Gizmo, nocolon, c:d:LED, e:PushSwitch");
        List<Component> components = WidgetConfig.from(null, project).getComponents();
        assertEquals(2, components.size());
        assertInstanceOf(LED.class, components.get(0));
        assertInstanceOf(PushSwitch.class, components.get(1));
    }
}
