package com.android.billingclient.api;

/** Stand-in for Google Play Billing (not served by the registries here): see BillingClient. */
public class QueryPurchasesParams {
    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** The stand-in store sells one-time products only, so the type is not kept. */
    public static class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
