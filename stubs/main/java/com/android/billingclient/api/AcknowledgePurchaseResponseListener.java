package com.android.billingclient.api;

/** Stand-in for Google Play Billing (not served by the registries here): see BillingClient. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
