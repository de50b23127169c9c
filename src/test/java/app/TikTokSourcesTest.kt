/*
 * Checks each TikTok source's extraction against the answers of StubWebServer, comparing options
 * as "title url" strings in order. Sources are named by their codes and built through extract,
 * which asks FileActions for the downloader. The last test goes through a share intent to
 * MainActivity instead. It rewrites the TIKTOK entry of the remote config's source orders and puts
 * it back in a finally block.
 */
package app

import android.content.Intent
import app.downloader.model.MediaFormat
import app.downloader.model.UrlItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity

/** The TikTok sources, each through its service on the stand-in web server. */
@RunWith(RobolectricTestRunner::class)
class TikTokSourcesTest {
    /**
     * The video id appears in both the page link and the CDN base that the expected media URLs
     * share.
     */
    private val id = "7234567890123456789"
    private val link = "https://www.tiktok.com/@alice/video/$id?lang=en"
    private val cdn = "https://v16-webapp.tiktok.com/$id"
    /**
     * The six source codes looped over by the short-link and no-id tests.
     */
    private val sources = listOf("TIKTOK", "SNAPTIK", "MUSICALLYDOWN", "TTDOWNLOADER", "SAVETTCC", "TIKMATE")

    /** Each option as "title url". */
    private fun options(code: String, link: String) = extract(code, UrlItem(link)).items.map { "${it.title} ${it.url}" }

    @Test
    fun tiktokItselfGivesVideoMusicAndCover() {
        startApp()
        val result = extract("TIKTOK", UrlItem(link))
        // The title joins the author and the id with an underscore. A duration of 15000 ms is
        // shown as "0:15".
        assertEquals("alice_$id", result.title)
        assertEquals(15000L, result.duration)
        assertEquals("0:15", result.durationText)
        assertEquals(listOf("MP4 Original - 720p $cdn/video.mp4", "Music $cdn/music.mp3", "Video Cover Photo $cdn/cover.jpg"),
            result.items.map { "${it.title} ${it.url}" })
        // The formats follow the order of the items: video, then audio, then image.
        assertEquals(listOf(MediaFormat.VIDEO, MediaFormat.AUDIO, MediaFormat.IMAGE), result.items.map { it.format })
    }

    @Test
    fun downloaderSitesGiveTheirNoWatermarkOptions() {
        startApp()
        // one request each: a form post (snaptik), a GET with the link in the query (savett)
        assertEquals(listOf("MP4 - No Watermark 01 $cdn/hd.mp4", "MP4 - No Watermark 02 https://snaptik.app/dl/$id/nowm.mp4",
            "Video Cover Photo $cdn/cover.jpg"), options("SNAPTIK", link))
        assertEquals(listOf("MP4 - No Watermark 01 $cdn/nowm.mp4", "MP4 - Original 02 $cdn/video.mp4", "Music $cdn/music.mp3"),
            options("SAVETTCC", link))
        // a start page's form token and session cookie, then the post
        assertEquals(listOf("MP4 - No Watermark 01 $cdn/nowm.mp4", "MP4 - No Watermark 02 $cdn/hd.mp4"), options("MUSICALLYDOWN", link))
        assertEquals(listOf("MP4 - No Watermark 01 https://ttdownloader.com/dl/$id/nowm.mp4"), options("TTDOWNLOADER", link))
        // its download carries the session cookie as name=value, without the Set-Cookie attributes
        val cookie = extract("TTDOWNLOADER", UrlItem(link)).items[0].headers!!.getString("Cookie")
        // A PHPSESSID of hex digits followed by a single semicolon.
        assertTrue(cookie, cookie.matches(Regex("PHPSESSID=[0-9a-f]+;")))
        assertEquals(listOf("MP4 - No Watermark 01 $cdn/nowm.mp4", "MP4 - No Watermark 02 https://tikmate.app/download/$id/hd.mp4"),
            options("TIKMATE", link))
    }

    @Test
    fun shortLinksGiveTheOptionsOfTheVideoTheyLeadTo() {
        startApp()
        for (code in sources) {
            // to www.tiktok.com/@user/video/<id>, and (older links) to m.tiktok.com/v/<id>.html
            val item = UrlItem("https://vm.tiktok.com/ZMabc123/?share=1")
            val short = extract(code, item).items.map { "${it.title} ${it.url}" }
            // Extraction rewrites item.pageUrl to the page the short link leads to, so the options
            // it gave must equal those of that page.
            assertEquals(code, options(code, item.pageUrl), short)
            assertFalse(code, short.isEmpty())
            val older = UrlItem("https://vm.tiktok.com/$id/")
            assertEquals(code, options(code, link), extract(code, older).items.map { "${it.title} ${it.url}" })
            // Older short links made of only the id resolve to the "@v" user path.
            assertEquals(code, "https://www.tiktok.com/@v/video/$id", older.pageUrl)
        }
    }

    @Test
    fun linksWithoutAVideoIdGiveNoOptions() {
        startApp()
        for (code in sources) {
            for (link in listOf("https://www.tiktok.com/@alice", "https://vm.tiktok.com/")) {
                val result = extract(code, UrlItem(link))
                // No options, and the result is marked as not successful.
                assertEquals("$code $link", listOf<Any>(), result.items)
                assertFalse("$code $link", result.success)
            }
        }
    }

    @Test
    fun tiktokResultOfAnotherSourceGetsTheTikTokMusic() {
        startApp()
        val orders = AppConfig.remoteConfig!!.getJSONObject("source_orders")
        val order = orders.getString("TIKTOK")
        AppConfig.tiktokApp = null
        // MUSICALLYDOWN is put first for TIKTOK, with TIKTOK itself second.
        orders.put("TIKTOK", "MUSICALLYDOWN,TIKTOK")
        try {
            val share = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, link)
            val fragment = Robolectric.buildActivity(MainActivity::class.java, share).setup().get().downloadFragment
            // Waits up to 30 seconds for the extraction job to complete with a result.
            val result = await(30) { fragment.extractResult?.takeIf { fragment.extractJob?.isCompleted == true } }
            // The two MUSICALLYDOWN options from its own test, followed by the Music option that
            // TikTok's own answer carries.
            assertEquals(listOf("MP4 - No Watermark 01 $cdn/nowm.mp4", "MP4 - No Watermark 02 $cdn/hd.mp4", "Music $cdn/music.mp3"),
                result.items.map { "${it.title} ${it.url}" })
        } finally {
            orders.put("TIKTOK", order)
        }
    }
}
