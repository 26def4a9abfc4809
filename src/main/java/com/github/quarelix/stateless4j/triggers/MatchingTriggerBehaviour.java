package com.github.quarelix.stateless4j.triggers;

import com.github.quarelix.stateless4j.OutVar;
import com.github.quarelix.stateless4j.delegates.FuncBoolean;

import java.util.function.Predicate;

public class MatchingTriggerBehaviour<S, T> extends TriggerBehaviour<S, T> {
    private final S destination;
    
    // The matcher to use when finding trigger tuples of the correct type.
    private final Predicate<T> matcher;

    public MatchingTriggerBehaviour(S destination, FuncBoolean guard, Predicate<T> matcher) {
        // No fixed trigger is passed up; whether this behaviour applies is decided by the matcher
        // instead.
        super(null, guard);
        this.destination = destination;
        this.matcher = matcher;
    }

    @Override
    public boolean resultsInTransitionFrom(T trigger, S source, Object[] args, OutVar<S> dest) {
        // If our trigger matches the provided tuple trigger
        if (matcher.test(trigger)) {
            // Every trigger the matcher accepts leads to the same destination.
            dest.set(destination);
            return true;
        } else
            return false;
    }

}
