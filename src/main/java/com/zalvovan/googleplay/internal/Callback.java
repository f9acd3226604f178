/*
 * Receives a single value of type T through invoke.
 */
package com.zalvovan.googleplay.internal;

public interface Callback<T> {
    void invoke(T value);
}
