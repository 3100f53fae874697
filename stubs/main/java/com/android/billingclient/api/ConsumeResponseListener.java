package com.android.billingclient.api;

/** Stand-in for Google Play Billing (not served by the registries here): see BillingClient. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
