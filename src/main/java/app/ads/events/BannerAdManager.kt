/*
 * Wraps the Google Mobile Ads SDK, which the constructor starts with the application context. All
 * ads share the adsByPlacement map, and a value's type tells what its key holds: an AdView, an
 * InterstitialAd, a RewardedAd or a list of native ads. Full-screen ads leave the map as they are
 * shown, so each one shows once and then needs a new load. Views are handed to add tasks on the UI
 * thread for placing. loadingPlacements blocks a second load of a key while one is under way, and
 * load failures go back to the caller's onFailed.
 */
package app.ads.events

import ads.AdProvider
import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.ads.AdCallback
import app.ads.AdController
import app.ads.AdEvent
import app.ads.AdListener
import app.ads.RewardCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.Collections
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import timber.log.Timber
import com.google.android.gms.ads.AdListener as AdViewListener

/**
 * The AdMob ads, with the ad unit ids of the config's "admob" part: "banner", "mrec", "native"
 * (native_count ads a load), "rewarded", and the "interstitials" placements. Loaded ads are kept
 * in adsByPlacement under their placement name (banner, native, rewarded, the interstitial names;
 * an MREC under mrec:<container id>), so a banner or MREC moves to the next container it is
 * shown in.
 */
class BannerAdManager(activity: Activity, private val config: JSONObject) {
    /**
     * Values are untyped; callers test them with is or as? before use, so a key holding another
     * type counts as empty.
     */
    @JvmField
    val adsByPlacement: MutableMap<String, Any> = HashMap()

    /** The placement loaded or shown last; the callbacks report it. */
    @JvmField
    var placementName = ""

    /**
     * Keys with a load under way; a key is added before the request and removed on both success
     * and failure, so a later call can try again.
     */
    private val loadingPlacements = HashSet<String>()
    private var nativeAdLoader: AdLoader? = null
    /**
     * Round-robin position in the native ad list; it only ever grows.
     */
    private var nativeAdIndex = 0
    /** The native ad views shown, for removeAds. */
    private val nativeAdViews = Collections.newSetFromMap(WeakHashMap<NativeAdView, Boolean>())

    init {
        MobileAds.initialize(activity.applicationContext)
    }

    /**
     * A null view, or one without a ViewGroup parent, is left as it is.
     */
    fun detachFromParent(view: ViewGroup?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    /** Takes the banner, the MRECs and the native ads out of their containers. */
    fun removeAds() {
        // AdViews are ViewGroups, so this picks the banner and MRECs out of the map and skips
        // interstitials, the rewarded ad and the native list.
        adsByPlacement.values.filterIsInstance<ViewGroup>().forEach { detachFromParent(it) }
        // Copied to a list first, since the set is weak and iterates over a live map.
        nativeAdViews.toList().forEach { detachFromParent(it) }
    }

    fun loadBanner(activity: Activity, container: RelativeLayout, rewardCallback: RewardCallback?, onFailed: (String) -> Unit) {
        // The same string is the map key, the reported placement and the config key of the unit
        // id.
        val name = "banner"
        placementName = name
        loadAdView(activity, name, AdSize.BANNER, config.optString(name), onFailed) { bannerAdView ->
            BannerAddTask(this, name, bannerAdView, container, centeredInParent(), rewardCallback)
        }
    }

    fun loadMrec(activity: Activity, container: RelativeLayout, rewardCallback: RewardCallback?, onFailed: (String) -> Unit) {
        placementName = "mrec"
        // One key per container, e.g. container id 5 gives mrec:5, while every MREC uses the
        // single mrec unit id.
        val instanceKeyName = "mrec:" + container.id
        loadAdView(activity, instanceKeyName, AdSize.MEDIUM_RECTANGLE, config.optString("mrec"), onFailed) { mrecAdView ->
            MrecAddTask(this, instanceKeyName, mrecAdView, container, centeredInParent(), rewardCallback)
        }
    }

    /** Places the view kept under key, or loads a new one and places it once loaded. */
    private fun loadAdView(
        activity: Activity, key: String, size: AdSize, unitId: String,
        onFailed: (String) -> Unit, addTask: (Ref.ObjectRef<AdView>) -> Runnable
    ) {
        val adView = Ref.ObjectRef<AdView>()
        val kept = adsByPlacement[key]
        // A view already kept under key skips the request and goes straight to the add task.
        if (kept is AdView) {
            adView.element = kept
            activity.runOnUiThread(addTask(adView))
            return
        }
        adView.element = AdView(activity)
        adView.element.setAdSize(size)
        adView.element.setAdUnitId(unitId)
        adView.element.setAdListener(object : AdViewListener() {
            // runOnUiThread runs the task at once when already on the UI thread and posts it
            // otherwise.
            override fun onAdLoaded() {
                activity.runOnUiThread(addTask(adView))
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                onFailed(error.message)
            }
        })
        adView.element.loadAd(AdRequest.Builder().build())
    }

    /** Loads native_count native ads into a new list under "native"; adListener hears when all have come. */
    fun loadNativeAds(activity: Activity, adListener: AdListener?) {
        // A call made while a load is under way returns at once, and its adListener is never
        // called.
        if (nativeAdLoader?.isLoading == true) return
        val name = "native"
        placementName = name
        // Each load gets a fresh list; NativeAdLoadedListener receives it together with the loader
        // holder and adListener.
        val nativeAds = Ref.ObjectRef<ArrayList<NativeAd>>()
        nativeAds.element = ArrayList()
        val adLoader = Ref.ObjectRef<AdLoader>()
        adLoader.element = AdLoader.Builder(activity, config.optString(name))
            .forNativeAd(NativeAdLoadedListener(nativeAds, this, name, adLoader, adListener))
            .build()
        nativeAdLoader = adLoader.element
        // Asks for native_count ads in one request, or 3 when the key is missing.
        adLoader.element.loadAds(AdRequest.Builder().build(), config.optInt("native_count", 3))
    }

    /** Shows the next loaded native ad in the container; with none loaded, loads them and shows one then. */
    fun showNativeAd(activity: Activity, container: ViewGroup, adSize: String) {
        // A missing key, or a value that is not a list, reads as empty.
        val nativeAds = adsByPlacement["native"] as? List<*>
        if (nativeAds.isNullOrEmpty()) {
            // After the load, the ad is placed only if the container is still empty, so a
            // container filled in the meantime gets no second ad.
            loadNativeAds(activity) { if (container.childCount == 0) showNativeAd(activity, container, adSize) }
            return
        }
        val adView = NativeAdView(activity)
        // Cycles through the list: with 3 ads, successive calls show ads 0, 1, 2, 0.
        adView.setNativeAd(nativeAds[nativeAdIndex++ % nativeAds.size] as NativeAd)
        nativeAdViews.add(adView)
        // Any size other than medium gets the small height. Dp become pixels through density: 90
        // dp at density 2.75 gives 247.5, truncated to 247.
        val height = if (adSize == "medium") MEDIUM_NATIVE_HEIGHT_DP else SMALL_NATIVE_HEIGHT_DP
        container.addView(
            adView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (height * activity.resources.displayMetrics.density).toInt())
        )
    }

    /** Loads the placement's interstitial unless it has one or is loading it; onFailed runs when the load fails. */
    fun loadInterstitial(activity: Activity, placement: AdController.Placement, adListener: AdListener?, onFailed: () -> Unit) {
        // HashSet.add returns false when the name is already present, so a second call during a
        // load makes no new request.
        if (adsByPlacement[placement.name] is InterstitialAd || !loadingPlacements.add(placement.name)) return
        InterstitialAd.load(activity, placement.unitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                loadingPlacements.remove(placement.name)
                // Stored before adListener runs, so a listener that calls showInterstitial finds
                // the ad.
                adsByPlacement[placement.name] = ad
                adListener?.onAdLoaded(placement.name)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                loadingPlacements.remove(placement.name)
                Timber.d("Interstitial %s failed to load: %s", placement.name, error.message)
                onFailed()
            }
        })
    }

    fun isInterstitialLoaded(placement: AdController.Placement) = adsByPlacement[placement.name] is InterstitialAd

    /** Shows the placement's loaded interstitial (then it is used up); false when there is none. */
    fun showInterstitial(activity: Activity, placement: AdController.Placement, adCallback: AdCallback?, onClosed: () -> Unit): Boolean {
        // A missing or non-interstitial value returns false without touching the map.
        val ad = adsByPlacement[placement.name] as? InterstitialAd ?: return false
        // Removed before showing, so the same ad cannot show twice and isInterstitialLoaded turns
        // false at once.
        adsByPlacement.remove(placement.name)
        placementName = placement.name
        val event = AdEvent(AdProvider.ADMOB, placement.name)
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                adCallback?.onAdDisplayed(event)
            }

            override fun onAdDismissedFullScreenContent() {
                adCallback?.onAdClosed(event)
                // Runs after the caller hears onAdClosed; AdController uses it to reload.
                onClosed()
            }
        })
        ad.show(activity)
        return true
    }

    fun loadRewardedAd(activity: Activity) {
        val name = "rewarded"
        // Same guard as loadInterstitial: an ad already in hand or a load under way means no
        // request.
        if (adsByPlacement[name] is RewardedAd || !loadingPlacements.add(name)) return
        RewardedAd.load(activity, config.optString(name), AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                loadingPlacements.remove(name)
                adsByPlacement[name] = ad
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                loadingPlacements.remove(name)
                // No retry here; the next close or failed showRewardedAd starts another load.
                Timber.d("Rewarded ad failed to load: %s", error.message)
            }
        })
    }

    fun isRewardedAdLoaded() = adsByPlacement["rewarded"] is RewardedAd

    /** Shows the loaded rewarded ad (then it is used up and the next one loads); false when there is none. */
    fun showRewardedAd(activity: Activity, rewardCallback: RewardCallback): Boolean {
        val name = "rewarded"
        val ad = adsByPlacement[name] as? RewardedAd ?: return false
        adsByPlacement.remove(name)
        placementName = name
        val event = AdEvent(AdProvider.ADMOB, name)
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                rewardCallback.onAdDisplayed(event)
            }

            override fun onAdDismissedFullScreenContent() {
                rewardCallback.onAdClosed(event)
                // Closing reloads, so a new rewarded ad is on its way for the next show.
                loadRewardedAd(activity)
            }
        })
        ad.show(activity, RewardListener(rewardCallback, this))
        return true
    }

    private companion object {
        /**
         * Heights in dp for small and medium native ads; showNativeAd converts them to pixels.
         */
        const val SMALL_NATIVE_HEIGHT_DP = 90
        const val MEDIUM_NATIVE_HEIGHT_DP = 250
    }
}

/** The layout params of a banner or MREC: its own size, centred in its container. */
internal fun centeredInParent() = RelativeLayout.LayoutParams(
    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
).apply { addRule(RelativeLayout.CENTER_IN_PARENT) }
