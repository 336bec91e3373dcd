// Stand-in for Google Mobile Ads (not served here): com.google.android.gms.ads.rewarded.RewardedAdLoadCallback.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public abstract void onAdLoaded(RewardedAd ad);
}
