package com.github.quarelix.stateless4j.triggers;

import com.github.quarelix.stateless4j.OutVar;
import com.github.quarelix.stateless4j.delegates.FuncBoolean;

/**
 * What a state does with a trigger: whether it leaves, and for which destination.
 */
public abstract class TriggerBehaviour<S, T> {
    private final T trigger;
    private final FuncBoolean guard;

    protected TriggerBehaviour(T trigger, FuncBoolean guard) {
        this.trigger = trigger;
        this.guard = guard;
    }

    public T getTrigger() {
        return trigger;
    }

    public boolean isGuardConditionMet() {
        return guard.call();
    }

    public abstract boolean resultsInTransitionFrom(T trigger, S source, Object[] args, OutVar<S> dest);
}
