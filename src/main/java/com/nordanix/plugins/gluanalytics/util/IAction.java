/*
 * A callback with no arguments and no result, run through apply.
 */
package com.nordanix.plugins.gluanalytics.util;

public interface IAction {
    void apply();
}
