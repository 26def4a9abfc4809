/*
 * No-argument boolean test, used as a trigger behaviour's guard.
 */
package com.github.quarelix.stateless4j.delegates;

public interface FuncBoolean {
    boolean call();
}
