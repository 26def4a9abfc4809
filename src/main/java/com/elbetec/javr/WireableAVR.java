/*
 * Adds port-addressed listeners, so callers can watch a whole port or one pin of a named port.
 */
package com.elbetec.javr;

import com.elbetec.javr.simavr.Port;
import com.elbetec.javr.simavr.SimAVR;

public interface WireableAVR extends Wireable {
	public void addPortStateChangeListener(Port port, SimAVR.PortStateChangeListener listener);
	public void addPinStateChangeListener(Port port, int pin, SimAVR.PinStateChangeListener listener);
}
