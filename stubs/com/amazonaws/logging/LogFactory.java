/*
 * Stand-in for the AWS SDK's log factory: the level it is given applies to the "com.amazonaws"
 * java.util.logging logger.
 */
package com.amazonaws.logging;

import java.util.logging.Logger;

public class LogFactory {
    public enum Level {
        OFF
    }

    public static void setLevel(Level level) {
        Logger.getLogger("com.amazonaws").setLevel(java.util.logging.Level.parse(level.name()));
    }
}
