// Stand-in for Unity Ads (com.unity3d.ads:unity-ads): the size of a banner in dp.
package com.unity3d.services.banners;

public class UnityBannerSize {
    final int width;
    final int height;

    public UnityBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
