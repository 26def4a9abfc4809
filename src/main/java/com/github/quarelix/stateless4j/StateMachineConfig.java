package com.github.quarelix.stateless4j;

import java.util.HashMap;
import java.util.Map;

/**
 * The configurations of all states, one per state.
 */
public class StateMachineConfig<S, T> {
    private final Map<S, StateConfiguration<S, T>> states = new HashMap<>();

    public StateConfiguration<S, T> configure(S state) {
        return states.computeIfAbsent(state, StateConfiguration::new);
    }
}
