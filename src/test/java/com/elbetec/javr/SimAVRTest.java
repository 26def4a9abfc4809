/*
 * Runs small test firmwares through a real Simulator and checks what leaves and enters the core:
 * UART and SPI bytes, output pin changes reported as package pin numbers, an input pin driven from
 * outside, a reset after the firmware has ended, and the GDB server port. Listeners are registered
 * and pins are set on the simulation thread through onSim. Results collect in thread-safe lists or
 * streams, which the test thread polls with await.
 */
package com.elbetec.javr;

import static com.elbetec.javr.TestSupport.await;
import static com.elbetec.javr.TestSupport.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbetec.javr.TestSupport.Sim;
import com.elbetec.javr.simavr.Port;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class SimAVRTest {

    @Test
    void uartBytesReachTheListener() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try (Sim sim = new Sim("uart", props())) {
            sim.onSim(avr -> avr.addUARTListener(received::write));
            sim.run();
            await("UART text", () -> received.toString().contains("Hello\n"));
        }
    }

    @Test
    void resetStartsFirmwareThatHasEndedAgain() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try (Sim sim = new Sim("done", props())) {
            sim.onSim(avr -> avr.addUARTListener(received::write));
            sim.run();
            await("the first run's text", () -> received.toString().equals("Up\n"));
            // Time for the few instructions left before the firmware ends.
            Thread.sleep(500);
            // A second "Up" can only appear if the firmware runs from the start again after it has
            // ended.
            sim.simulator.reset(false);
            await("the second run's text", () -> received.toString().equals("Up\nUp\n"));
        }
    }

    @Test
    void drivenPinIsReportedAtItsPhysicalPin() throws Exception {
        List<Integer> high = new CopyOnWriteArrayList<>();
        try (Sim sim = new Sim("uart", props("mcu.pin.19.dir=output"))) {
            // offset is the bit within PORTB; with ATMega328p's table, PORTB offset 5 maps to pin
            // 19.
            sim.onSim(avr -> avr.addPortStateChangeListener(Port.PORTB, (value, offset) -> {
                if (value)
                    high.add(sim.simulator.getChip().getPinFromPortAndOffset(Port.PORTB, offset));
            }));
            sim.run();
            await("pin 19 high", () -> high.contains(19));
        }
    }

    @Test
    void firmwareReadsAnInputPinSetFromOutside() throws Exception {
        List<Boolean> copied = new CopyOnWriteArrayList<>();
        // The test expects the copy firmware to mirror input pin 4 onto output pin 14.
        try (Sim sim = new Sim("copy", props("mcu.pin.14.dir=output"))) {
            sim.onSim(avr -> avr.addPinStateChangeListener(14, copied::add));
            sim.run();
            await("the initial high copied", () -> copied.contains(true));
            // The pin is changed on the simulation thread, like every other core access in these
            // tests.
            sim.onSim(avr -> avr.setPinState(4, false));
            await("low copied", () -> copied.get(copied.size() - 1) == false);
            sim.onSim(avr -> avr.setPinState(4, true));
            await("high copied", () -> copied.get(copied.size() - 1) == true);
        }
    }

    @Test
    void spiBytesReachTheListener() throws Exception {
        List<Byte> received = new CopyOnWriteArrayList<>();
        try (Sim sim = new Sim("spi", props())) {
            sim.onSim(avr -> avr.addSPIListener(received::add));
            sim.run();
            // Waiting for the count first means the order check below sees the complete sequence.
            await("four SPI bytes", () -> received.size() == 4);
            assertEquals(List.of((byte) 0x11, (byte) 0xA5, (byte) 0x5A, (byte) 0x22), received);
        }
    }

    @Test
    void gdbPortAcceptsAClient() throws Exception {
        // The port is expected to be listening once the Sim has been constructed, before run is
        // called.
        try (Sim sim = new Sim("uart", props())) {
            // Left open: simavr resumes the CPU when a client hangs up, and the sim is closed first.
            Socket client = new Socket("localhost", 1234);
            assertTrue(client.isConnected());
        }
    }
}
