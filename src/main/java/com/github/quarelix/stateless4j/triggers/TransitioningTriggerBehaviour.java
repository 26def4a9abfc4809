/*
 * Matches only a trigger equal to the one given at construction and then writes the fixed
 * destination into dest; source and args play no part.
 */
package com.github.quarelix.stateless4j.triggers;

import com.github.quarelix.stateless4j.OutVar;
import com.github.quarelix.stateless4j.delegates.FuncBoolean;

/**
 * Leaves for a fixed destination on exactly one trigger.
 */
public class TransitioningTriggerBehaviour<S, T> extends TriggerBehaviour<S, T> {
    private final S destination;

    public TransitioningTriggerBehaviour(T trigger, S destination, FuncBoolean guard) {
        super(trigger, guard);
        this.destination = destination;
    }

    @Override
    public boolean resultsInTransitionFrom(T trigger, S source, Object[] args, OutVar<S> dest) {
        if (!getTrigger().equals(trigger))
            return false;
        // dest is written only on a match, so a false return leaves it untouched.
        dest.set(destination);
        return true;
    }
}
