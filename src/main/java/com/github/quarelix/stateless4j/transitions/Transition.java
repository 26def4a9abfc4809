package com.github.quarelix.stateless4j.transitions;

/**
 * One move from a source state to a destination state, caused by a trigger.
 */
public class Transition<S, T> {
    private final S source;
    private final S destination;
    private final T trigger;

    public Transition(S source, S destination, T trigger) {
        this.source = source;
        this.destination = destination;
        this.trigger = trigger;
    }

    public S getSource() {
        return source;
    }

    public S getDestination() {
        return destination;
    }

    public T getTrigger() {
        return trigger;
    }
}
