/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.daldebex.adpf;

public final class EmptyMarkerCharlie {
}
