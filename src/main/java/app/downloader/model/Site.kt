/*
 * Lists the web platforms and the download services that extract from them, each with the base URL
 * it was declared with. Every constant wraps its name and URL into a WebSource when the enum is
 * initialised. Code elsewhere reads the URL through that WebSource, for example when building
 * request URLs.
 */
package app.downloader.model

/**
 * The platforms and the downloader services that extract from them. Each code is upper-case, as
 * FileActions.createDownloader matches it against an upper-cased source name; base URLs have no
 * trailing slash.
 */
enum class Site(baseUrl: String) {
    TWITTER("https://twitter.com"),
    TWDOWN("https://twdown.net"),
    TIKTOK("https://www.tiktok.com"),
    SNAPTIK("https://snaptik.app"),
    MUSICALLYDOWN("https://musicallydown.com"),
    TTDOWNLOADER("https://ttdownloader.com"),
    TIKMATE("https://tikmate.app"),
    SAVETTCC("https://savett.cc"),
    PINTEREST("https://www.pinterest.com"),
    INSTAGRAM("https://www.instagram.com"),
    FACEBOOK("https://www.facebook.com"),
    BOTDOWNLOADER("https://botdownloader.com"),
    /**
     * The BOTDOWNLOADER platform variants share one base URL, so only the constant's name, carried
     * into WebSource, tells them apart.
     */
    BOTDOWNLOADER_PINTEREST("https://botdownloader.com"),
    BOTDOWNLOADER_TWITTER("https://botdownloader.com"),
    BOTDOWNLOADER_INSTAGRAM("https://botdownloader.com"),
    BOTDOWNLOADER_LIKEE("https://likee.botdownloader.com"),
    BOTDOWNLOADER_MXTAKATAK("https://mxtakatak.botdownloader.com"),
    PINT_EXPERTSTOOL("https://www.expertstool.com"),
    GETFVID_FACEBOOK("https://www.getfvid.com"),
    INSTASAVE_INSTAGRAM("https://instasave.website"),
    INSTAPHOTODOWNLOADER("https://instaphotodownloader.com"),
    LIKEE("https://likee.video"),
    MXTAKATAK("https://www.mxtakatak.com"),
    LINKEDIN("https://www.linkedin.com");

    /**
     * baseUrl is only a constructor parameter and not a property of the enum, so this WebSource is
     * the one place the URL can be read from.
     */
    val webSource = WebSource(name, baseUrl)
}
