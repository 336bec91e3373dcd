// Stand-in for Google Play Billing (not served here): com.android.billingclient.api.SkuDetails.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}
