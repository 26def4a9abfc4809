package com.github.quarelix.stateless4j;

import com.github.quarelix.stateless4j.transitions.Transition;

/**
 * Moves between the states of a StateMachineConfig as triggers are fired.
 */
public class StateMachine<S, T> {
    private final StateMachineConfig<S, T> config;
    private S state;

    public StateMachine(S initial, StateMachineConfig<S, T> config) {
        this.state = initial;
        this.config = config;
    }

    /**
     * Runs the current state's exit actions, then the destination's entry actions, each with the
     * transition, then follows the destination's transitionTo the same way.
     *
     * @throws IllegalStateException when the current state handles no such trigger
     */
    public void fire(T trigger) {
        S destination = config.configure(state).destination(trigger);
        if (destination == null)
            throw new IllegalStateException("No transition is permitted from state " + state + " for trigger " + trigger);

        Transition<S, T> transition = new Transition<>(state, destination, trigger);
        while (transition != null) {
            config.configure(transition.getSource()).exit(transition);
            state = transition.getDestination();
            StateConfiguration<S, T> entered = config.configure(state);
            entered.enter(transition);
            transition = entered.getNext() == null ? null : new Transition<>(state, entered.getNext(), trigger);
        }
    }
}
