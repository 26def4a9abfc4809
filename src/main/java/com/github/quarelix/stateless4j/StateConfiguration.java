package com.github.quarelix.stateless4j;

import com.github.quarelix.stateless4j.delegates.Action1;
import com.github.quarelix.stateless4j.delegates.FuncBoolean;
import com.github.quarelix.stateless4j.transitions.Transition;
import com.github.quarelix.stateless4j.triggers.MatchingTriggerBehaviour;
import com.github.quarelix.stateless4j.triggers.TransitioningTriggerBehaviour;
import com.github.quarelix.stateless4j.triggers.TriggerBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The triggers, actions and follow-on state of one state. Every method returns this for chaining.
 */
public class StateConfiguration<S, T> {
    private static final FuncBoolean NO_GUARD = () -> true;

    private final S state;
    private final List<TriggerBehaviour<S, T>> permits = new ArrayList<>();
    private final List<TriggerBehaviour<S, T>> ranges = new ArrayList<>();
    private final List<Action1<Transition<S, T>>> entryActions = new ArrayList<>();
    private final List<Action1<Transition<S, T>>> exitActions = new ArrayList<>();
    private S next;

    StateConfiguration(S state) {
        this.state = state;
    }

    public StateConfiguration<S, T> permit(T trigger, S destination) {
        permits.add(new TransitioningTriggerBehaviour<>(trigger, destination, NO_GUARD));
        return this;
    }

    public StateConfiguration<S, T> permitRange(Predicate<T> matcher, S destination) {
        ranges.add(new MatchingTriggerBehaviour<>(destination, NO_GUARD, matcher));
        return this;
    }

    public StateConfiguration<S, T> onEntry(Action1<Transition<S, T>> action) {
        entryActions.add(action);
        return this;
    }

    public StateConfiguration<S, T> onExit(Action1<Transition<S, T>> action) {
        exitActions.add(action);
        return this;
    }

    /**
     * Once its entry actions have run, this state passes on to next by itself.
     */
    public StateConfiguration<S, T> transitionTo(S next) {
        this.next = next;
        return this;
    }

    /**
     * The destination of the permit for exactly this trigger, else of the first range that
     * matches it; null when the trigger is unhandled here.
     */
    S destination(T trigger) {
        OutVar<S> dest = new OutVar<>();
        for (List<TriggerBehaviour<S, T>> behaviours : List.of(permits, ranges)) {
            for (TriggerBehaviour<S, T> behaviour : behaviours) {
                if (behaviour.isGuardConditionMet() && behaviour.resultsInTransitionFrom(trigger, state, new Object[0], dest))
                    return dest.get();
            }
        }
        return null;
    }

    S getNext() {
        return next;
    }

    void enter(Transition<S, T> transition) {
        entryActions.forEach(a -> a.doIt(transition));
    }

    void exit(Transition<S, T> transition) {
        exitActions.forEach(a -> a.doIt(transition));
    }
}
