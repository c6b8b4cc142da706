/*
 * A callback taking two typed arguments and returning nothing, through apply.
 */
package com.nordanix.plugins.gluanalytics.util;

public interface IAction2<A, B> {
    void apply(A a, B b);
}
