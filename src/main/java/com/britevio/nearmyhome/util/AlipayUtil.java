/*
 * Declares an empty class with no fields or methods.
 */
package com.britevio.nearmyhome.util;

public class AlipayUtil {
}
