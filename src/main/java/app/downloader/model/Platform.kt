/*
 * Each constant reuses a Site's web source, except INSTAGRAM_STORY, a source of its own on
 * Instagram's base URL, and ALL_DOWNLOADER, built with no base URL of its own.
 */
package app.downloader.model

/**
 * The apps of the family, one per platform (ALL_DOWNLOADER takes every platform). The app's own
 * platform is AppConfig.currentWebSource.
 */
enum class Platform(val webSource: WebSource) {
    TWITTER(Site.TWITTER.webSource),
    INSTAGRAM(Site.INSTAGRAM.webSource),
    INSTAGRAM_STORY(WebSource("INSTAGRAM_STORY", Site.INSTAGRAM.webSource.baseUrl)),
    PINTEREST(Site.PINTEREST.webSource),
    TIKTOK(Site.TIKTOK.webSource),
    FACEBOOK(Site.FACEBOOK.webSource),
    ALL_DOWNLOADER(WebSource("ALL_DOWNLOADER", ""))
}
