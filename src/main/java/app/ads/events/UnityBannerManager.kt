/*
 * Starts Unity Ads as soon as a manager is built, then shows a 320x50 banner for the config's
 * placement in a given container. A banner already held in bannersByPlacement goes to
 * UnityBannerPlaceTask without loading. Otherwise a new BannerView loads, and once it has loaded
 * UnityBannerAddTask receives it. Both tasks run through runOnUiThread, and removeAds only
 * detaches views, leaving the map as it is.
 */
package app.ads.events

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.ads.RewardCallback
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import org.json.JSONObject

/**
 * The Unity Ads banners, with the game_id, test_mode and the "banner" placement id of the config's
 * "unity" part. A loaded banner is kept in bannersByPlacement and moves to the next container it is
 * shown in.
 */
class UnityBannerManager(activity: Activity, private val config: JSONObject) {
    @JvmField
    val bannersByPlacement: MutableMap<String, BannerView> = HashMap()

    /** The placement loaded or shown last; the callbacks report it. */
    @JvmField
    var placementName = ""

    init {
        // optString and optBoolean give an empty id and false when the keys are missing.
        UnityAds.initialize(activity.applicationContext, config.optString("game_id"), config.optBoolean("test_mode"))
    }

    /**
     * A null view, or one whose parent is not a ViewGroup, is left alone.
     */
    fun detachFromParent(view: BannerView?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    /** Takes the banners out of their containers. */
    fun removeAds() {
        bannersByPlacement.values.forEach { detachFromParent(it) }
    }

    fun loadBanner(activity: Activity, container: RelativeLayout, rewardCallback: RewardCallback?, onFailed: (String) -> Unit) {
        val name = config.optString("banner")
        placementName = name
        val lp = centeredInParent()
        val kept = bannersByPlacement[name]
        if (kept != null) {
            activity.runOnUiThread(UnityBannerPlaceTask(this, name, kept, container, lp, rewardCallback))
            return
        }
        val bannerView = BannerView(activity, name, UnityBannerSize(320, 50))
        bannerView.setListener(object : BannerView.IListener {
            override fun onBannerLoaded(bannerAdView: BannerView) {
                activity.runOnUiThread(UnityBannerAddTask(this@UnityBannerManager, name, bannerAdView, container, lp, rewardCallback))
            }

            override fun onBannerFailedToLoad(bannerAdView: BannerView, errorInfo: BannerErrorInfo) {
                // onFailed is called on the listener's own thread; unlike the loaded path, it is
                // not posted to the UI thread.
                onFailed(errorInfo.errorMessage)
            }
        })
        bannerView.load()
    }
}
