// Stand-in for Google Mobile Ads (not served here): com.google.android.gms.ads.rewarded.RewardedAd.
// It loads at once and shows nothing: show reports the ad shown, the reward, then the dismissal.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    public static final int REWARD_AMOUNT = 10;

    private FullScreenContentCallback callback;

    private RewardedAd() {
    }

    /**
     * Loading never fails here, unlike Google Mobile Ads, which can call onAdFailedToLoad.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new RewardedAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (callback != null)
            callback.onAdShowedFullScreenContent();
        rewardListener.onUserEarnedReward(new RewardItem(REWARD_AMOUNT));
        if (callback != null)
            callback.onAdDismissedFullScreenContent();
    }
}
