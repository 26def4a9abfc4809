/*
 * Immutable value for one MCU pin: its number, direction, label and initial level, with a toString
 * for logging.
 */
package com.elbetec.javr;

public class PinConfig {

    public final int number;
    public final Direction direction;
    public final String label;
    public final boolean initialState;

    public enum Direction {
        Input,
        Output,
        /**
         * Used by MCUConfig for a direction string that is neither input nor output.
         */
        Unknown;

    }

    public PinConfig(int number, Direction direction, String label, boolean initialState) {
        this.number = number;
        this.direction = direction;
        this.label = label;
        this.initialState = initialState;
    }

    @Override
    public String toString() {
        return "Pin(" + label + ") " + number + " " + direction + ": " + initialState;
    }
}
