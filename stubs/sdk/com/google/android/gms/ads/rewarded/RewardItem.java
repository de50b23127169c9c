// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the reward a rewarded ad
// gives.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
