/*
 * One-argument callback; state entry and exit actions receive the Transition through it.
 */
package com.github.quarelix.stateless4j.delegates;

public interface Action1<T> {
    void doIt(T arg);
}
