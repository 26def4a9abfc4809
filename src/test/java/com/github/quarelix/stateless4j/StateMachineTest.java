/*
 * Builds a three-state machine keyed by integer triggers and checks the order of entry and exit
 * actions, a range permit, an automatic transitionTo and the exception for an unhandled trigger.
 */
package com.github.quarelix.stateless4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StateMachineTest {

    private enum State { Idle, Init, Command }

    @Test
    void permitsRangesActionsTransitionToAndUnhandledTriggers() {
        List<String> log = new ArrayList<>();
        StateMachineConfig<State, Integer> config = new StateMachineConfig<>();
        // The predicate masks bits 5 to 7, so every trigger from 0x20 to 0x3f leads to Command;
        // 0x30 also has an exact permit.
        config.configure(State.Idle)
                .permitRange(t -> (t & 0xe0) == 0x20, State.Command)
                .permit(0x30, State.Init)
                .onEntry(t -> log.add("enter Idle " + t.getTrigger()))
                .onExit(t -> log.add("exit Idle " + t.getTrigger()));
        config.configure(State.Init).onEntry(t -> log.add("enter Init " + t.getTrigger()));
        config.configure(State.Command)
                .onEntry(t -> log.add("enter Command " + t.getTrigger()))
                .transitionTo(State.Idle);
        StateMachine<State, Integer> machine = new StateMachine<>(State.Idle, config);

        machine.fire(0x21);
        machine.fire(0x30);

        // 0x30 (48) matches both the range and the exact permit, and the log shows the exact
        // permit to Init wins.
        assertEquals(List.of("exit Idle 33", "enter Command 33", "enter Idle 33", "exit Idle 48", "enter Init 48"), log);
        // Init has no permit for 0x31, so fire throws, and the message names both the state and
        // the trigger 49.
        IllegalStateException unhandled = assertThrows(IllegalStateException.class, () -> machine.fire(0x31));
        assertTrue(unhandled.getMessage().contains("Init") && unhandled.getMessage().contains("49"));
    }
}
