/*
 * Shows a slide tutorial chosen by a "type" extra in the launching intent, then closes itself when
 * done or skip is pressed. onCreate reads three extras (type, show_skip and is_appintro), each
 * with a default when the intent carries no extras. It builds slides for the Pinterest or
 * all-downloader type, then appends a disclaimer slide whose text follows the app's current web
 * source. The is_appintro flag is kept in a field: it drops slides while they are built and later
 * suppresses the interstitial ad in onDonePressed.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.ui.appintro

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.ads.AdController
import app.downloader.model.Platform
import app.downloader.model.WebSource
import app.intro.CustomAppIntroFragment
import app.AppConfig
import com.github.appintro.AppIntro
import videodownloader.pinterest.video.download.pinterestdownloader.R

internal class HelpIntroActivity : AppIntro() {
    /**
     * Set once in onCreate from the is_appintro extra and read again in onDonePressed, so it lives
     * in a field rather than a local.
     */
    private var isAppIntro = false
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to the Twitter code twice: when the intent has no extras at all, and when
        // getString still yields null. Any code other than the Pinterest or all-downloader code
        // gets no tutorial slides, only the disclaimer.
        val type =
            (if (intent.extras == null) Platform.TWITTER.webSource.code else intent.extras!!.getString(
                "type",
                Platform.TWITTER.webSource.code
            )) ?: Platform.TWITTER.webSource.code
        // The skip button stays visible unless the caller passes show_skip as false.
        val showSkip =
            if (intent.extras == null) true else intent.extras!!.getBoolean("show_skip", true)
        isAppIntro = if (intent.extras == null) false else intent.extras!!.getBoolean("is_appintro", false)
        isSkipButtonEnabled = showSkip
        // Pinterest slides use bundled drawables and no image address, so they do not depend on
        // remote config.
        if (type == Platform.PINTEREST.webSource.code) {
            addSlide(
                CustomAppIntroFragment.newInstance(
                    getString(R.string.pinterest_help_tutorial_from_share_title),
                    getString(R.string.pinterest_help_tutorial_from_share_description),
                    null,
                    "image",
                    R.drawable.intro_help_pinterest_1,
                    null
                )
            )
            addSlide(
                CustomAppIntroFragment.newInstance(
                    getString(R.string.pinterest_help_tutorial_select_quality_title),
                    getString(R.string.pinterest_help_tutorial_select_quality_description),
                    null,
                    "image",
                    R.drawable.intro_help_pinterest_2,
                    null
                )
            )
        } else if (type == Platform.ALL_DOWNLOADER.webSource.code) {
            // The image address comes from remote config. A null config and an empty value both
            // end as an empty string, which is then replaced by a built-in fallback address. The
            // resolved string is passed in both address positions, with no drawable.
            val allDownloaderImage =
                (AppConfig.remoteConfig?.optString("all_downloader_image")
                    ?: "").let {
                    if (it.isEmpty()) {
                        "https://i.ibb.co/zx9h6nZ/help-all-downloader.jpg"
                    } else it
                }
            addSlide(
                CustomAppIntroFragment.newInstance(
                    getString(R.string.all_downloader_help_tutorial_title),
                    getString(R.string.all_downloader_help_tutorial_description),
                    allDownloaderImage, "image", null, allDownloaderImage
                )
            )
            // In app-intro mode only the first all-downloader slide is kept. The Instagram,
            // Twitter and TikTok slides below resolve their images with the same
            // config-or-fallback pattern as above.
            if(!isAppIntro) {
                val instagramImage = (AppConfig.remoteConfig?.optString(
                    "all_downloader_insta_image"
                )
                    ?: "").let {
                    if (it.isEmpty()) {
                        "https://i.ibb.co/61GWv0Z/help-instagram.jpg"
                    } else it
                }
                addSlide(
                    CustomAppIntroFragment.newInstance(
                        getString(R.string.all_downloader_insta_help_tutorial_title),
                        getString(R.string.all_downloader_insta_help_tutorial_description),
                        instagramImage,
                        "image",
                        null,
                        instagramImage
                    )
                )
                val twitterImage = (AppConfig.remoteConfig?.optString(
                    "all_downloader_twitter_image"
                )
                    ?: "").let {
                    if (it.isEmpty()) {
                        "https://i.ibb.co/wJX9s8M/help-twitter.jpg"
                    } else it
                }
                addSlide(
                    CustomAppIntroFragment.newInstance(
                        getString(R.string.all_downloader_twitter_help_tutorial_title),
                        getString(R.string.all_downloader_twitter_help_tutorial_description),
                        twitterImage,
                        "image",
                        null,
                        twitterImage
                    )
                )
                val tiktokImage = (AppConfig.remoteConfig?.optString(
                    "all_downloader_tiktok_image"
                )
                    ?: "").let {
                    if (it.isEmpty()) {
                        "https://i.ibb.co/FH0cm5X/help-tiktok-webview.jpg"
                    } else it
                }
                addSlide(
                    CustomAppIntroFragment.newInstance(
                        getString(R.string.all_downloader_tiktok_help_tutorial_title),
                        getString(R.string.tiktok_help_tutorial_from_webbrowser_description),
                        tiktokImage,
                        "image",
                        null,
                        tiktokImage
                    )
                )
            }
        }
        // The disclaimer text is picked by AppConfig.currentWebSource, not by the type extra. With
        // is_appintro true and a type other than Pinterest or all-downloader, this leaves the
        // intro with no slides.
        if(!isAppIntro) addSlide(
            CustomAppIntroFragment.newInstance(
                getString(R.string.disclaimer), getString(
                when (AppConfig.currentWebSource) {
                    Platform.TWITTER.webSource -> R.string.disclaimer_description_twitter
                    Platform.INSTAGRAM.webSource -> R.string.disclaimer_description_insta
                    Platform.PINTEREST.webSource -> R.string.disclaimer_description_pinterest
                    Platform.TIKTOK.webSource -> R.string.disclaimer_description_tiktok
                    else -> R.string.disclaimer_description
                }
            ),
                null, "text", R.drawable.ic_info, null
            )
        )
    }

    /**
     * The interstitial is requested only outside app-intro mode, and only if an ad controller
     * exists. The screen then finishes in both cases.
     */
    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        if(!isAppIntro) AppConfig.adController?.showInterstitialAd(this)
        finish()
    }

    /**
     * Skipping closes the screen without requesting an ad, unlike pressing done.
     */
    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        finish()
    }
}
