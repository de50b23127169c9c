/*
 * Routes every ad request to one manager per network, each built from the config at construction.
 * AdMob's BannerAdManager handles interstitials, rewarded and native ads, and the banner and MREC
 * networks are chosen by name. Failed loads are retried by posting tasks to a main-thread Handler
 * after retryDelay, each carrying its retryCount, and no retry is posted once that count reaches
 * maxRetries. Interstitial showing runs as posted tasks guarded by isTaskRunning and
 * isRetryRunning, so only one request waits at a time.
 */
package app.ads

import ads.AdProvider
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.AppConfig
import app.ads.events.BannerAdManager
import app.ads.events.IronSourceAdManager
import app.ads.events.MrecAdManager
import app.ads.events.UnityBannerManager
import app.premium.PremiumLauncher
import org.json.JSONObject
import timber.log.Timber

/**
 * The app's ads, from the "ads" part of the config: interstitials, the rewarded ad and native ads
 * from AdMob ("admob"), banners and MRECs from the network named by banner_provider and
 * mrec_provider ("admob", "ironsource", "unity"). A load that fails is tried again after
 * retry_delay_ms, up to max_retries times. Nothing but the rewarded ad shows while ads are off or
 * the app is premium.
 */
class AdController(activity: Activity, config: JSONObject) {

    /** An AdMob interstitial ad unit. */
    class Placement(val name: String, val unitId: String)

    /** Set while a requested interstitial waits to be shown. */
    @JvmField
    var isTaskRunning = false

    /** Set while an interstitial that has loaded late waits to be shown. */
    @JvmField
    var isRetryRunning = false

    /**
     * Insertion-ordered, so placementNames keeps the config order; a repeated name keeps its first
     * position but takes the later unit id.
     */
    private val placements = LinkedHashMap<String, Placement>()

    /** The interstitial placements in the configured order; the first one is shown. */
    @JvmField
    val placementNames: List<String>

    /**
     * Defaults of 3 and 3000 ms apply when the config omits max_retries or retry_delay_ms; every
     * retry check compares a retryCount against this bound.
     */
    private val maxRetries = config.optInt("max_retries", 3)
    private val retryDelay = config.optLong("retry_delay_ms", 3000)
    private val bannerProvider = provider(config.optString("banner_provider"))
    private val mrecProvider = provider(config.optString("mrec_provider"))
    /**
     * A main-thread handler, so every posted show and retry task runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A manager exists only when the config has that network's part, and every use below goes
     * through ?., so a missing network turns calls into no-ops. Both Unity managers read the same
     * unity part.
     */
    private val admob = config.optJSONObject("admob")?.let { BannerAdManager(activity, it) }
    private val ironSource = config.optJSONObject("ironsource")?.let { IronSourceAdManager(activity, it) }
    private val unityBanner = config.optJSONObject("unity")?.let { UnityBannerManager(activity, it) }
    private val unityMrec = config.optJSONObject("unity")?.let { MrecAdManager(it) }

    init {
        val units = config.optJSONObject("admob")?.optJSONArray("interstitials")
        // units!! is reached only when the loop runs, which needs units to be non-null; an absent
        // interstitials array gives zero placements.
        for (i in 0 until (units?.length() ?: 0)) {
            val unit = units!!.getJSONObject(i)
            placements[unit.getString("name")] = Placement(unit.getString("name"), unit.getString("unit_id"))
        }
        placementNames = placements.keys.toList()
    }

    /**
     * Matches the enum constant name exactly; a missing or unmatched name falls back to ADMOB.
     */
    private fun provider(name: String) = AdProvider.values().firstOrNull { it.name == name } ?: AdProvider.ADMOB

    /**
     * Read fresh on every call, so turning ads off or buying premium stops later banners, MRECs,
     * natives and interstitials at once.
     */
    private fun canShow() = AppConfig.adsEnabled && !PremiumLauncher.isPremium()

    /** The manager of a network, null when the config has no part for it. */
    fun getAdProvider(provider: AdProvider): Any? = when (provider) {
        AdProvider.ADMOB -> admob
        AdProvider.IRONSOURCE -> ironSource
        // UNITY returns the banner manager; the Unity MREC manager is not reachable here.
        AdProvider.UNITY -> unityBanner
    }

    /** Loads the interstitials, the rewarded ad and, when they are on, native ads. */
    fun load(activity: Activity) {
        loadAd(activity, null, 0, maxRetries)
        admob?.loadRewardedAd(activity)
        if (AppConfig.nativeAdsEnabled) {
            admob?.loadNativeAds(activity, null)
        }
    }

    fun findPlacement(name: String): Placement? = placements[name]

    /**
     * Shows the first interstitial placement. One that has not loaded yet is awaited (showAd) and
     * shown once it loads.
     */
    @JvmOverloads
    fun showInterstitialAd(activity: Activity, callback: RewardCallback? = null) {
        // Returns while a request is already waiting, so repeated calls post one task only.
        if (!canShow() || isTaskRunning) return
        isTaskRunning = true
        // Each load this listener hears posts a retry task unless isRetryRunning shows one is
        // already pending.
        val lateLoadListener = AdListener {
            if (!isRetryRunning) {
                isRetryRunning = true
                handler.post(ActivityAdRetryTask(activity, this, null, callback))
            }
        }
        handler.post(ActivityAdTask(activity, this, lateLoadListener, callback))
    }

    /** Shows the placement's interstitial, or loads it and awaits it; reload loads the next one after it is closed. */
    fun showPlacement(activity: Activity, adListener: AdListener?, adCallback: AdCallback?, reload: Boolean, placement: Placement?) {
        if (placement == null) return
        // A null manager and a missing ad both make the result not true; the lambda runs when the
        // ad is closed and reloads only if reload is set.
        if (admob?.showInterstitial(activity, placement, adCallback) { if (reload) loadAd(activity, null, 0, maxRetries) } != true) {
            // Loads every placement, then polls the first one through showAd so that adListener
            // hears once it has loaded.
            loadAd(activity, null, 0, maxRetries)
            showAd(activity, adListener, 0, maxRetries)
        }
    }

    /** Shows the placement's interstitial that has loaded late; reports a failure when it is gone. */
    fun showPlacementRetry(activity: Activity, adListener: AdListener?, adCallback: AdCallback?, reload: Boolean, placement: Placement?) {
        if (placement == null) return
        if (admob?.showInterstitial(activity, placement, adCallback) { if (reload) loadAd(activity, null, 0, maxRetries) } != true) {
            // Unlike showPlacement, this path neither reloads nor polls; it reports under ADMOB
            // with a null error code.
            adCallback?.onAdFailed("Interstitial ad not loaded", null, AdEvent(AdProvider.ADMOB, placement.name))
        }
    }

    /** Loads the interstitial of every placement that has none; adListener hears each one that loads. */
    fun loadAd(activity: Activity, adListener: AdListener?, retryCount: Int, maxRetries: Int) {
        val admob = admob ?: return
        for (placement in placements.values) {
            // loadInterstitial skips placements already loaded or loading, so repeated calls only
            // fill gaps.
            admob.loadInterstitial(activity, placement, adListener) {
                // Each failed placement posts its own retry task carrying the same retryCount; at
                // the bound, for example retryCount 3 with max_retries 3, nothing is posted.
                if (retryCount < maxRetries) {
                    handler.postDelayed(RetryLoadTask(this, activity, adListener, retryCount, maxRetries), retryDelay)
                }
            }
        }
    }

    /** Tells adListener once the first placement's interstitial has loaded, looking again every retry_delay_ms. */
    fun showAd(activity: Activity, adListener: AdListener?, retryCount: Int, maxRetries: Int) {
        // Only the first configured placement is checked; with no placements this returns without
        // calling adListener.
        val placement = placementNames.firstOrNull()?.let { placements[it] } ?: return
        if (admob?.isInterstitialLoaded(placement) == true) {
            adListener?.onAdLoaded(placement.name)
        } else if (retryCount < maxRetries) {
            // If the ad has not loaded yet, this posts a RetryShowTask after retryDelay; once
            // retryCount reaches maxRetries it stops, and adListener is never called.
            handler.postDelayed(RetryShowTask(this, activity, adListener, retryCount, maxRetries), retryDelay)
        }
    }

    fun isRewardedAdLoaded(): Boolean = admob?.isRewardedAdLoaded() == true

    /** Shows the rewarded ad; when none has loaded, reports the failure and loads one. */
    fun showRewardedAd(activity: Activity, callback: RewardCallback) {
        if (admob?.showRewardedAd(activity, callback) != true) {
            callback.onAdFailed("Rewarded ad not loaded", null, null)
            admob?.loadRewardedAd(activity)
        }
    }

    fun showBanner(activity: Activity, container: RelativeLayout) {
        if (canShow()) loadBanner(activity, container, null, 0, maxRetries)
    }

    fun showMrec(activity: Activity, container: RelativeLayout) {
        // MRECs also need AppConfig.showMrec; both flags are read on each call.
        if (canShow() && AppConfig.showMrec) loadMrec(activity, container, null, 0, maxRetries)
    }

    fun loadBanner(activity: Activity, container: RelativeLayout, rewardCallback: RewardCallback?, retryCount: Int, maxRetries: Int) {
        // The closure captures this call's retryCount and maxRetries for the posted
        // RetryBannerTask; a failure at the bound is only logged.
        val onFailed = { error: String ->
            Timber.d("Banner failed to load: %s", error)
            if (retryCount < maxRetries) {
                handler.postDelayed(RetryBannerTask(this, activity, container, rewardCallback, retryCount, maxRetries), retryDelay)
            }
        }
        // A provider whose config part is missing has a null manager, so the load does nothing and
        // no retry is scheduled.
        when (bannerProvider) {
            AdProvider.ADMOB -> admob?.loadBanner(activity, container, rewardCallback, onFailed)
            AdProvider.IRONSOURCE -> ironSource?.loadBanner(activity, container, rewardCallback, onFailed)
            AdProvider.UNITY -> unityBanner?.loadBanner(activity, container, rewardCallback, onFailed)
        }
    }

    fun loadMrec(activity: Activity, container: RelativeLayout, rewardCallback: RewardCallback?, retryCount: Int, maxRetries: Int) {
        val onFailed = { error: String ->
            Timber.d("MREC failed to load: %s", error)
            if (retryCount < maxRetries) {
                handler.postDelayed(RetryMrecTask(this, activity, container, rewardCallback, retryCount, maxRetries), retryDelay)
            }
        }
        when (mrecProvider) {
            AdProvider.ADMOB -> admob?.loadMrec(activity, container, rewardCallback, onFailed)
            AdProvider.IRONSOURCE -> ironSource?.loadMrec(activity, container, rewardCallback, onFailed)
            // UNITY MRECs go to MrecAdManager, not to the Unity banner manager.
            AdProvider.UNITY -> unityMrec?.loadMrec(activity, container, rewardCallback, onFailed)
        }
    }

    /** Takes every banner, MREC and native ad shown so far out of its container (premium bought). */
    fun removeAds() {
        admob?.removeAds()
        ironSource?.removeAds()
        unityBanner?.removeAds()
        unityMrec?.removeAds()
    }

    /** Shows a loaded native ad in the container ("small" or "medium" height). */
    fun showNativeAd(activity: Activity, container: ViewGroup, adSize: String) {
        // Needs both canShow and nativeAdsEnabled, each read at call time.
        if (canShow() && AppConfig.nativeAdsEnabled) admob?.showNativeAd(activity, container, adSize)
    }
}
