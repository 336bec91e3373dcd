// Stand-in for Google Mobile Ads (not served here): com.google.android.gms.ads.MobileAds.
// No real ads are requested here, so the configuration is taken and not used.
package com.google.android.gms.ads;

public class MobileAds {
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
