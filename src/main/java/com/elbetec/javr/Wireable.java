/*
 * Contract for parts with numbered pins that wires can observe, drive, and reset to given levels.
 */
package com.elbetec.javr;

import com.elbetec.javr.simavr.SimAVR;

import java.util.Map;

public interface Wireable {

	public void addPinStateChangeListener(int pin, SimAVR.PinStateChangeListener listener);
	public void setPinState(int pin, boolean value);
	public void powerCycle(Map<Integer, Boolean> pinStates);

}
