/*
 * Builds the JSON answers of the billing provider: a Response value starts a Builder through
 * getBuilder, the chained setters fill it in, and build wraps that builder itself.
 * encodeToJsonString reads the builder's fields only when it runs, so a builder changed after
 * build changes what the built answer encodes.
 */
package com.zalvovan.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * One answer of GooglePlayBillingProvider. It encodes to a JSON object carrying which Response it
 * is ("response"), the "detailCode" and "detailMessage" when they were set, and the
 * "responseData".
 */
public class GooglePlayBillingResponse {
    public enum Response {
        SUCCESS,
        USER_CANCELED,
        MARKET_ERROR,
        REQUEST_PARSING_ERROR,
        REQUEST_PARAMETER_ERROR,
        NOT_CREATED_ERROR,
        NOT_INITIALIZED_ERROR,
        ALREADY_INITIALIZED_ERROR,
        FEATURE_NOT_SUPPORTED_ERROR;

        public Builder getBuilder() {
            return new Builder(this);
        }
    }

    public static class Builder {
        private final Response response;
        /**
         * An Integer rather than an int, so null can mean unset and keep "detailCode" out of the
         * JSON; a code set to 0 still appears.
         */
        private Integer detailCode;
        private String detailMessage;
        private HashMap<String, Object> responseData = new HashMap<>();

        private Builder(Response response) {
            this.response = response;
        }

        public Builder setDetailCode(int detailCode) {
            this.detailCode = detailCode;
            return this;
        }

        public Builder setDetailMessage(String detailMessage) {
            this.detailMessage = detailMessage;
            return this;
        }

        public Builder setResponseData(HashMap<String, Object> responseData) {
            this.responseData = responseData;
            return this;
        }

        public GooglePlayBillingResponse build() {
            return new GooglePlayBillingResponse(this);
        }
    }

    private final Builder builder;

    private GooglePlayBillingResponse(Builder builder) {
        this.builder = builder;
    }

    public String encodeToJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("response", builder.response.name());
            if (builder.detailCode != null)
                json.put("detailCode", builder.detailCode);
            if (builder.detailMessage != null)
                json.put("detailMessage", builder.detailMessage);
            // "responseData" is always written, as {} when no data was set.
            json.put("responseData", new JSONObject(builder.responseData));
        } catch (JSONException e) {
            // On a JSONException the trace is printed and whatever was put so far is still
            // returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}
