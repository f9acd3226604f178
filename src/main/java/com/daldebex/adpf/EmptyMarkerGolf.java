/*
 * Declares an empty final class that has no members or behavior.
 */
package com.daldebex.adpf;

public final class EmptyMarkerGolf {
}
