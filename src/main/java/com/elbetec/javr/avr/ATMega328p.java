/*
 * Translates between a port pin, given as port plus offset, and an integer pin number for ports B,
 * C and D. One bidirectional map, filled once in the constructor, answers both directions:
 * getPinFromPortAndOffset looks forward, while getPortPin and getPinName use its inverse view.
 */
package com.elbetec.javr.avr;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.elbetec.javr.simavr.Port;

import java.util.Arrays;
import java.util.List;

public class ATMega328p implements AVR8 {

    /**
     * Keys depend on PortPin's value-based equals and hashCode, so a freshly built PortPin finds
     * the stored entry.
     */
    private final BiMap<PortPin, Integer> pinMap;
    private final List<Port> supportedPorts;

    public ATMega328p() {
        pinMap = HashBiMap.create();

        definePinMap();

        supportedPorts = Arrays.asList(Port.PORTB, Port.PORTC, Port.PORTD);
    }

    private void definePinMap() {
        // Numbers must stay distinct: BiMap.put rejects a value already bound to another key, so a
        // repeated number would throw in the constructor.
        pinMap.put(PortPin.from(Port.PORTB, 0), 14);
        pinMap.put(PortPin.from(Port.PORTB, 1), 15);
        pinMap.put(PortPin.from(Port.PORTB, 2), 16);
        pinMap.put(PortPin.from(Port.PORTB, 3), 17);
        pinMap.put(PortPin.from(Port.PORTB, 4), 18);
        pinMap.put(PortPin.from(Port.PORTB, 5), 19);
        pinMap.put(PortPin.from(Port.PORTB, 6), 9);
        pinMap.put(PortPin.from(Port.PORTB, 7), 10);

        pinMap.put(PortPin.from(Port.PORTC, 0), 23);
        pinMap.put(PortPin.from(Port.PORTC, 1), 24);
        pinMap.put(PortPin.from(Port.PORTC, 2), 25);
        pinMap.put(PortPin.from(Port.PORTC, 3), 26);
        pinMap.put(PortPin.from(Port.PORTC, 4), 27);
        pinMap.put(PortPin.from(Port.PORTC, 5), 28);
        pinMap.put(PortPin.from(Port.PORTC, 6), 1);

        pinMap.put(PortPin.from(Port.PORTD, 0), 2);
        pinMap.put(PortPin.from(Port.PORTD, 1), 3);
        pinMap.put(PortPin.from(Port.PORTD, 2), 4);
        pinMap.put(PortPin.from(Port.PORTD, 3), 5);
        pinMap.put(PortPin.from(Port.PORTD, 4), 6);
        pinMap.put(PortPin.from(Port.PORTD, 5), 11);
        pinMap.put(PortPin.from(Port.PORTD, 6), 12);
        pinMap.put(PortPin.from(Port.PORTD, 7), 13);
    }

    @Override
    public int getPinFromPortAndOffset(Port port, int offset) {
        Integer pin = pinMap.get(PortPin.from(port, offset));

        // Unmapped pairs, e.g. PORTC offset 7, give -1 instead of null.
        return pin == null ? -1 : pin;
    }

    @Override
    public List<Port> getSupportedPorts() {
        return supportedPorts;
    }

    @Override
    public PortPin getPortPin(int pin) {
        return pinMap.inverse().get(pin);
    }

    @Override
    public String getPinName(int pin) {
        PortPin portPin = getPortPin(pin);

        // Pin 19 gives "P", then the getPort() value of PORTB, then 5; an unknown number gives an
        // empty string.
        return portPin == null ? "" : "P" + portPin.port.getPort() + portPin.pin;
    }
}
