/*
 * Wraps the IronSource SDK, which the constructor starts with app_key. Banners and MRECs share one
 * load routine. A layout kept under its key goes straight to a show task on the UI thread.
 * Otherwise a new layout is created, stored once it loads and then shown, and load failures go to
 * the caller's onFailed.
 */
package app.ads.events

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.ads.RewardCallback
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.BannerListener
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The IronSource banners and MRECs, with the app_key and the placement names ("banner", "mrec") of
 * the config's "ironsource" part. A loaded layout is kept (the banner by placement, an MREC by
 * placement and container id) and moves to the next container it is shown in.
 */
class IronSourceAdManager(activity: Activity, private val config: JSONObject) {
    /** The placement loaded or shown last; the callbacks report it. */
    @JvmField
    var placementName = ""

    /**
     * Keys are the banner placement name, or the MREC placement name plus ":" and the container
     * id, e.g. p:7 for container 7.
     */
    private val layouts = HashMap<String, IronSourceBannerLayout>()

    init {
        IronSource.init(activity, config.optString("app_key"))
    }

    fun detachFromParent(view: ViewGroup?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    /** Takes the banner and the MRECs out of their containers. */
    fun removeAds() {
        // Layouts that never loaded are not in the map, so they are not removed here.
        layouts.values.forEach { detachFromParent(it) }
    }

    fun loadBanner(activity: Activity, container: RelativeLayout, rewardCallback: RewardCallback?, onFailed: (String) -> Unit) {
        load(activity, container, rewardCallback, onFailed, false)
    }

    fun loadMrec(activity: Activity, container: RelativeLayout, rewardCallback: RewardCallback?, onFailed: (String) -> Unit) {
        load(activity, container, rewardCallback, onFailed, true)
    }

    private fun load(activity: Activity, container: RelativeLayout, rewardCallback: RewardCallback?, onFailed: (String) -> Unit, mrec: Boolean) {
        val name = config.optString(if (mrec) "mrec" else "banner")
        placementName = name
        val key = if (mrec) name + ":" + container.id else name
        val lp = centeredInParent()
        val adView = Ref.ObjectRef<IronSourceBannerLayout>()
        // Builds a new task on each call; every task shares the adView holder that the lookup or
        // the creation below fills.
        val showTask = {
            if (mrec) MrecShowTask(this, adView, container, lp, rewardCallback)
            else BannerShowTask(this, adView, container, lp, rewardCallback)
        }
        adView.element = layouts[key]
        if (adView.element != null) {
            activity.runOnUiThread(showTask())
            return
        }
        adView.element = IronSource.createBanner(activity, if (mrec) ISBannerSize.RECTANGLE else ISBannerSize.BANNER)
        adView.element.setBannerListener(object : BannerListener {
            override fun onBannerAdLoaded() {
                // Stored only on success, so a failed layout is never reused and the next call
                // creates another.
                layouts[key] = adView.element
                activity.runOnUiThread(showTask())
            }

            override fun onBannerAdLoadFailed(error: IronSourceError) {
                onFailed(error.errorMessage)
            }
        })
        IronSource.loadBanner(adView.element, name)
    }
}
