/*
 * Immutable pairing of a port and a pin offset, created through from, that works as a hash key
 * because equals and hashCode use exactly these two fields.
 */
package com.elbetec.javr.avr;

import com.elbetec.javr.simavr.Port;

public class PortPin {

    public final Port port;
    public final int pin;

    private PortPin(Port port, int pin) {
        this.port = port;
        this.pin = pin;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + pin;
        // A null port contributes 0, so pairs with null ports and equal offsets still hash alike
        // and compare equal.
        result = prime * result + ((port == null) ? 0 : port.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        PortPin other = (PortPin) obj;

        if (pin != other.pin) {
            return false;
        }

        // Ports are compared by reference, consistent with hashing the port object itself.
        if (port != other.port) {
            return false;
        }

        return true;
    }

    /** Shorthand factory method. */
    public static PortPin from(Port port, int pin) {
        return new PortPin(port, pin);
    }

    public String toShortString() {
        return "P" + port.getPort() + pin;
    }
}
