/*
 * Calls extract with each Pinterest source code on full pin links and pin.it short links. It
 * compares the MediaResult through shown(), which keeps each URL's host and path so the video,
 * original and sized image hosts stay apart. Each source must give the same list for both link
 * forms, in its own order and labelling.
 */
package app

import app.downloader.model.MediaResult
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The three Pinterest sources, as the download tab reaches them, on pin links and pin.it short links. */
@RunWith(RobolectricTestRunner::class)
class PinterestSourcesTest {
    @Before
    fun setUp() {
        startApp()
    }

    /** The title, then each option as "title format file" (file = the URL's host and path). */
    private fun MediaResult.shown() = listOf(title) +
        items.map { "${it.title} ${it.format} ${it.url.substringAfter("://")}" }

    @Test
    fun pinterestReadsThePinPageOfAPinOrPinItLink() {
        val video = listOf("Pin 123456789",
            "720x1280 VIDEO v.pinimg.com/videos/123456789/720p.mp4",
            "480x854 VIDEO v.pinimg.com/videos/123456789/480p.mp4",
            "Video Cover Photo IMAGE i.pinimg.com/originals/123456789/pin.jpg")
        // Query parameters are dropped.
        assertEquals(video, extract("PINTEREST", "https://www.pinterest.com/pin/123456789/?utm=x").shown())
        // The short link yields the same list, so it resolves to the same pin.
        assertEquals(video, extract("PINTEREST", "https://pin.it/123456789").shown())
        // A slug before the id is allowed, and a 15-second video shows as 0:15.
        assertEquals("0:15", extract("PINTEREST", "https://www.pinterest.com/pin/a-title-123456789/").durationText)
        // an image pin lists its image renditions
        assertEquals(listOf("Pin 123456780",
            "600x800 IMAGE i.pinimg.com/originals/123456780/pin.jpg",
            "236x314 IMAGE i.pinimg.com/236x/123456780/pin.jpg"),
            extract("PINTEREST", "https://www.pinterest.com/pin/123456780/").shown())
    }

    @Test
    fun botDownloaderListsThePinsFilesWithACsrfToken() {
        val expected = listOf("pin_123456789",
            "Video 720p VIDEO v.pinimg.com/videos/123456789/720p.mp4",
            "Image IMAGE i.pinimg.com/originals/123456789/pin.jpg",
            "Video 480p VIDEO v.pinimg.com/videos/123456789/480p.mp4")
        val result = extract("BOTDOWNLOADER_PINTEREST", "https://www.pinterest.com/pin/123456789/")
        assertEquals(expected, result.shown())
        // the image after the video is the video's and the result's thumbnail
        assertEquals(result.items[1].url, result.items[0].thumbnail)
        // The short link gives the same files in the same order.
        assertEquals(expected, extract("BOTDOWNLOADER_PINTEREST", "https://pin.it/123456789").shown())
    }

    @Test
    fun expertsToolListsThePinsFilesFromItsTable() {
        val expected = listOf("pin_123456789",
            "Video 720p VIDEO v.pinimg.com/videos/123456789/720p.mp4",
            "Video 480p VIDEO v.pinimg.com/videos/123456789/480p.mp4",
            "Image IMAGE i.pinimg.com/originals/123456789/pin.jpg")
        val result = extract("PINT_EXPERTSTOOL", "https://www.pinterest.com/pin/123456789/")
        // This source lists both videos before the image.
        assertEquals(expected, result.shown())
        // The image is the result's thumbnail.
        assertEquals(result.items[2].url, result.thumbnail)
        assertEquals(expected, extract("PINT_EXPERTSTOOL", "https://pin.it/123456789").shown())
    }
}
