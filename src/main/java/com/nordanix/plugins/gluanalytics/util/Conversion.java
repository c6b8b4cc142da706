package com.nordanix.plugins.gluanalytics.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Conversion {

	/**
	 * Whole cents, rounded to the nearest cent with halves away from zero: 1.005 gives 101. The
	 * decimal form of the double is rounded, so binary fractions do not pull it down.
	 */
	public static long usdToCents(double usd) {
		return BigDecimal.valueOf(usd).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
	}
}
