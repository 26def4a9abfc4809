/*
 * Describes a chip's ports and how its port offsets, pin numbers and pin names translate.
 */
package com.elbetec.javr.avr;

import com.elbetec.javr.simavr.Port;

import java.util.List;

public interface AVR8 {

    List<Port> getSupportedPorts();

    int getPinFromPortAndOffset(Port port, int offset);
    PortPin getPortPin(int pin);

    String getPinName(int pin);
}
