/*
 * Joins one pin of a Wireable to one pin of another in both directions. Construction registers a
 * listener on each end that copies every level change to the opposite pin. Instances are made only
 * through up.
 */
package com.elbetec.javr;

public class Wire {
	
	public final Wireable left;
	public final Wireable right;
	public final int leftPin;
	public final int rightPin;
	
	private Wire(Wireable left, int leftPin, Wireable right, int rightPin) {
		this.left = left;
		this.leftPin = leftPin;
		this.right = right;
		this.rightPin = rightPin;
		left.addPinStateChangeListener(leftPin, (v) -> {
			right.setPinState(rightPin, v);
		});
		right.addPinStateChangeListener(rightPin, (v) -> {
			left.setPinState(leftPin, v);
		});
	}

	public static Wire up(Wireable left, int leftPin, Wireable right, int rightPin) {
		return new Wire(left, leftPin, right, rightPin);
	}
	
	@Override
	protected void finalize( ) throws Throwable {
		System.out.println("Wire: gone");
	}
}
