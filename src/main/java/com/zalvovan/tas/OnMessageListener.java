package com.zalvovan.tas;

/**
 * The listener that ExpansionLoader.initialize hands on, as an Object, to the expansion it loads.
 * Nothing in these sources calls a member of it.
 */
public interface OnMessageListener {
}
