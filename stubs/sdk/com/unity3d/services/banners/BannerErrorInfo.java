// Stand-in for Unity Ads (com.unity3d.ads:unity-ads): why a banner failed to load. Stand-in banners
// always load, so nothing builds one.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public final String errorMessage = null;
}
