package com.daldebex.adpf;

/**
 * An empty final class, holding no state and defining no methods.
 */
public final class EmptyMarkerFoxtrot {
}
