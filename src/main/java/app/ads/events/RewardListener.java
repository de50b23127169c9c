/*
 * Forwards the Google Mobile Ads earned-reward event to the app's RewardCallback with the reward
 * type, the amount and the manager's placement name.
 */
package app.ads.events;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import app.ads.RewardCallback;

public final class RewardListener implements OnUserEarnedRewardListener {
    public final RewardCallback rewardCallback;
    public final BannerAdManager bannerAdManager;

    public RewardListener(RewardCallback rewardCallback, BannerAdManager bannerAdManager) {
        this.rewardCallback = rewardCallback;
        this.bannerAdManager = bannerAdManager;
    }

    @Override
    public final void onUserEarnedReward(RewardItem rewardItem) {
        // With no callback set, the reward event is dropped.
        if (rewardCallback != null) {
            rewardCallback.onReward(rewardItem.getType(), rewardItem.getAmount(), bannerAdManager.placementName);
        }
    }
}
