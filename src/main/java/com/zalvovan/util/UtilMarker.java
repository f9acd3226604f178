/*
 * Declares an empty final class with no members or behaviour.
 */
package com.zalvovan.util;

public final class UtilMarker {
}
