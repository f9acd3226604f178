package com.zalvovan.googleplay;

/**
 * Receives each answer of GooglePlayBillingProvider as one JSON string.
 */
public interface ResponseListener {
    void onResponse(String response);
}
