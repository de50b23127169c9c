/*
 * Loads Unity Ads 300x250 banners for MREC containers through one routine. A view already kept for
 * the container id goes straight to UnityMrecShowTask. Otherwise a new BannerView is loaded and,
 * once loaded, stored and handed to UnityMrecAddTask on the UI thread. Failures go to the caller's
 * onFailed.
 */
package app.ads.events

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.ads.RewardCallback
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The Unity Ads MRECs (300x250 banners), with the "mrec" placement id of the config's "unity" part
 * (UnityBannerManager starts the SDK). A loaded MREC is kept by container id and moves to the next
 * container with that id.
 */
class MrecAdManager(private val config: JSONObject) {
    /** The placement loaded or shown last; the callbacks report it. */
    @JvmField
    var placementName = ""

    /**
     * Keyed by container id alone, so containers that share an id share one view.
     */
    private val mrecViews = HashMap<Int, BannerView>()

    fun detachFromParent(view: ViewGroup?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    /** Takes the MRECs out of their containers. */
    fun removeAds() {
        mrecViews.values.forEach { detachFromParent(it) }
    }

    fun loadMrec(activity: Activity, container: RelativeLayout, rewardCallback: RewardCallback?, onFailed: (String) -> Unit) {
        val name = config.optString("mrec")
        placementName = name
        val lp = centeredInParent()
        val mrecAdView = Ref.ObjectRef<BannerView>()
        mrecAdView.element = mrecViews[container.id]
        if (mrecAdView.element != null) {
            activity.runOnUiThread(UnityMrecShowTask(this, mrecAdView, container, lp, rewardCallback))
            return
        }
        mrecAdView.element = BannerView(activity, name, UnityBannerSize(300, 250))
        mrecAdView.element.setListener(object : BannerView.IListener {
            override fun onBannerLoaded(bannerAdView: BannerView) {
                // Stored only on success, so after a failure the next call creates a new view.
                mrecViews[container.id] = bannerAdView
                activity.runOnUiThread(UnityMrecAddTask(this@MrecAdManager, mrecAdView, container, lp, rewardCallback))
            }

            override fun onBannerFailedToLoad(bannerAdView: BannerView, errorInfo: BannerErrorInfo) {
                onFailed(errorInfo.errorMessage)
            }
        })
        // The load starts only after the listener is set, so its callbacks reach this code.
        mrecAdView.element.load()
    }
}
