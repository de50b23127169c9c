/*
 * Holds process-wide settings and state in a singleton that initialize() must fill first. Each
 * call resets the preferences and analytics holders, but the bundled JSON config is parsed only
 * once. Its values go into plain fields that the rest of the app reads and changes, such as the ad
 * flags and download counters. The parsed object stays in remoteConfig for keys read later by
 * getSourceOrder and loadAds. loadAds builds the single AdController, and DownloadConfig.start
 * tears it down when premium is bought.
 */
package app

import android.content.Context
import android.os.Environment
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.ads.AdController
import app.downloader.model.MediaFormat
import app.downloader.model.Platform
import app.downloader.model.WebSource
import app.files.FileActions
import app.files.FirebaseAnalyticsLogger
import app.files.AnalyticsHolder
import app.files.prefs
import app.premium.PremiumLauncher
import com.google.firebase.analytics.FirebaseAnalytics
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * The app's settings, read by initialize() from the config bundled with the app (res/raw/app_config),
 * and the state shared by the whole app: the HTTP client, the download quota, the ad controller.
 */
object AppConfig {
    /**
     * 8 * 1024 = 8192 bytes.
     */
    const val BUFFER_SIZE = 8 * 1024

    /**
     * One client for the whole app, so all requests share its connection pool and threads.
     */
    val httpClient: OkHttpClient = OkHttpClient()

    /** The whole config, for the keys read where they are used. */
    var remoteConfig: JSONObject? = null

    /** The platform this app downloads from; links of another one may promote its own app. */
    var currentWebSource: WebSource = Platform.PINTEREST.webSource

    /** The platform whose help slides the options dialog's help button shows. */
    @JvmField
    var helpIntroType: WebSource = Platform.PINTEREST.webSource

    var bearerToken = ""
    var feedbackEmail = ""
    var filenameMaxLength = 100

    @JvmField
    var splashCompleted = false
    var successfulDownloads = 0

    /** The ads, made by loadAds; null until then, and once premium is bought. */
    @JvmField
    var adController: AdController? = null
    var adsEnabled = false
    var showMrec = false
    var nativeAdsEnabled = false
    /** A native ad row after every this many downloaded rows. */
    var nativeAdInterval = 5

    /** Download clicks so far, counted by DownloadOptionClickHandler. */
    var clickCount = 0
    /** Downloads allowed; a watched rewarded ad adds quotaReward. */
    var quotaRemaining = 0
    var quotaReward = 0
    /** Downloads counted against quotaRemaining. */
    var quotaUsed = 0
    /** Full-speed downloads a rewarded ad from the navigation gives. */
    @JvmField
    var rewardCount = 0

    var showFamilyApps = false
    var familyApps: JSONArray? = null
    var instagramApp: JSONObject? = null
    var instagramStoryApp: JSONObject? = null
    var pinterestApp: JSONObject? = null
    var twitterApp: JSONObject? = null
    var tiktokApp: JSONObject? = null
    var facebookApp: JSONObject? = null
    var allDownloaderApp: JSONObject? = null

    /**
     * Synchronized so that concurrent callers parse the config a single time; prefs and the
     * analytics wrapper are still replaced on every call, before the remoteConfig check.
     */
    @Synchronized
    fun initialize(context: Context) {
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper =
            AnalyticsHolder().apply { firebaseAnalytics = FirebaseAnalytics.getInstance(context) }
        // Once the config is parsed, this returns early, so later calls keep values that callers
        // have changed since, such as the quota counters.
        if (remoteConfig != null) return
        // Reads the whole raw resource as text and parses it; use closes the reader even when
        // JSONObject throws, and remoteConfig then stays null so a later call tries again.
        val config = context.resources.openRawResource(R.raw.app_config)
            .bufferedReader().use { JSONObject(it.readText()) }
        val platform = config.optString("current_source")
        // An unknown or missing current_source keeps the previous value, Pinterest by default.
        currentWebSource = Platform.values().firstOrNull { it.webSource.code == platform }?.webSource
            ?: currentWebSource
        val helpType = config.optString("help_intro_type")
        // An unknown help_intro_type falls back to the source resolved just above, so this must
        // stay after that line.
        helpIntroType = Platform.values().firstOrNull { it.webSource.code == helpType }?.webSource
            ?: currentWebSource
        bearerToken = config.optString("twitter_bearer_token")
        feedbackEmail = config.optString("feedback_email")
        filenameMaxLength = config.optInt("filename_max_length", filenameMaxLength)
        adsEnabled = config.optBoolean("ads_enabled")
        showMrec = config.optBoolean("show_mrec")
        nativeAdsEnabled = config.optBoolean("native_ads_enabled")
        nativeAdInterval = config.optInt("native_ad_interval", nativeAdInterval)
        // optInt and optBoolean give 0 and false for absent keys, so a config without them leaves
        // no quota, no reward and every ad flag off.
        quotaRemaining = config.optInt("download_quota")
        quotaReward = config.optInt("download_quota_reward")
        rewardCount = config.optInt("full_speed_reward_count")
        showFamilyApps = config.optBoolean("show_family_apps")
        familyApps = config.optJSONArray("family_apps")
        // A missing other_apps object becomes an empty one, so each app field below ends up null
        // instead of throwing.
        val apps = config.optJSONObject("other_apps") ?: JSONObject()
        instagramApp = apps.optJSONObject(Platform.INSTAGRAM.webSource.code)
        instagramStoryApp = apps.optJSONObject(Platform.INSTAGRAM_STORY.webSource.code)
        pinterestApp = apps.optJSONObject(Platform.PINTEREST.webSource.code)
        twitterApp = apps.optJSONObject(Platform.TWITTER.webSource.code)
        tiktokApp = apps.optJSONObject(Platform.TIKTOK.webSource.code)
        facebookApp = apps.optJSONObject(Platform.FACEBOOK.webSource.code)
        allDownloaderApp = apps.optJSONObject(Platform.ALL_DOWNLOADER.webSource.code)
        // Assigned last, so the guard above trips only once every field has been applied.
        remoteConfig = config
    }

    /**
     * The comma-separated source codes to try for a link, by the platform the link belongs to;
     * null for a link of no known platform.
     */
    fun getExtractSourceOrder(pageUrl: String): String? =
        FileActions.detectWebSource(pageUrl)?.let { getSourceOrder(it.code) }

    /** The comma-separated source codes configured for a platform code, "" when none. */
    fun getSourceOrder(code: String): String =
        remoteConfig?.optJSONObject("source_orders")?.optString(code) ?: ""

    /** The public folder where files of a MediaFormat code are saved. */
    fun publicDirectory(context: Context?, mediaType: Int): String {
        // Video goes to Movies, image and GIF to Pictures, audio to Music and any other code to
        // Download, with FOLDER_NAME appended, e.g. <external storage>/Movies/VideoDownloader for
        // a video.
        val type = when (mediaType) {
            MediaFormat.VIDEO.code -> Environment.DIRECTORY_MOVIES
            MediaFormat.IMAGE.code, MediaFormat.GIF.code -> Environment.DIRECTORY_PICTURES
            MediaFormat.AUDIO.code -> Environment.DIRECTORY_MUSIC
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        return File(Environment.getExternalStoragePublicDirectory(type), FOLDER_NAME).path
    }

    /** The app's own folder that holds the files moved to the private folder. */
    fun privateDirectory(context: Context, mediaType: Int): String =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "private").path

    /**
     * Makes the AdController from the config's "ads" part, unless ads are off or the app is premium;
     * with preload, it loads the interstitials, the rewarded ad and the native ads.
     */
    fun loadAds(activity: AppCompatActivity, preload: Boolean) {
        // Returns before building anything, so with ads off or premium no ad SDK is started.
        if (!adsEnabled || PremiumLauncher.isPremium()) return
        // Reuses the controller from an earlier call, so only the first call reads the ads part; a
        // missing part gives an empty object and no network manager.
        val controller = adController
            ?: AdController(activity, remoteConfig?.optJSONObject("ads") ?: JSONObject()).also { adController = it }
        if (preload) controller.load(activity)
    }

    fun showNativeAd(activity: AppCompatActivity, container: ViewGroup, adSize: String) {
        adController?.showNativeAd(activity, container, adSize)
    }

    /**
     * With the quota used up and no rewarded ad to offer, the download goes on and the quota starts
     * over, counting it.
     */
    fun onDownloadQuotaExhausted() {
        // Set to 1, not 0, so the download going on now already counts against the fresh quota.
        quotaUsed = 1
    }

    /** Settings once premium is bought. */
    object DownloadConfig {
        /** Turns every ad off and takes the ads shown out of the screens. */
        fun start() {
            // removeAds must run before the reference is cleared, or the views already on screen
            // could no longer be reached.
            adController?.removeAds()
            adsEnabled = false
            showMrec = false
            nativeAdsEnabled = false
            adController = null
        }
    }

    private const val FOLDER_NAME = "VideoDownloader"
}
