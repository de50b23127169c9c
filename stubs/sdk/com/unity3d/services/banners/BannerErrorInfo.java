// Stand-in for Unity Ads (com.unity3d.ads:unity-ads): why a banner failed to load. Stand-in banners
// always load, so only a test builds one.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public final String errorMessage;

    public BannerErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
