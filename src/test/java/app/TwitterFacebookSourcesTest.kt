package app

import app.downloader.model.MediaResult
import app.downloader.model.UrlItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Twitter and Facebook sources, as the download tab reaches them. */
@RunWith(RobolectricTestRunner::class)
class TwitterFacebookSourcesTest {
    @Before
    fun setUp() {
        startApp()
    }

    /** The title, then each option as "title format file" (file = the URL's host and path). */
    private fun MediaResult.shown() = listOf(title) + items.map { "${it.title} ${it.format} ${it.url.substringAfter("://")}" }

    private val video = "video.twimg.com/ext_tw_video/1230/pu/vid"
    private val cover = "pbs.twimg.com/ext_tw_video_thumb/1230/pu/img/cover.jpg"

    @Test
    fun twitterTakesAGuestTokenThenListsQualitiesCoverPhotosOrTheGif() {
        val tweet = extract("TWITTER", "https://twitter.com/someone/status/1230?s=20")
        assertEquals(listOf("Tweet 1230", "1280x720 VIDEO $video/1280x720/video.mp4",
            "640x360 VIDEO $video/640x360/video.mp4", "Video Cover Photo IMAGE $cover"), tweet.shown())
        assertEquals("1230" to "0:15", tweet.id to tweet.durationText)
        assertEquals(listOf("Tweet 1237", "Image-1 1200x800 IMAGE pbs.twimg.com/media/1237/1.jpg",
            "Image-2 1200x800 IMAGE pbs.twimg.com/media/1237/2.jpg", "Image-3 1200x800 IMAGE pbs.twimg.com/media/1237/3.jpg"),
            extract("TWITTER", "https://twitter.com/someone/status/1237").shown())
        assertEquals(listOf("Tweet 1239", "gif VIDEO video.twimg.com/tweet_video/1239/gif.mp4",
            "Video Cover Photo IMAGE pbs.twimg.com/tweet_video_thumb/1239/thumb.jpg"),
            extract("TWITTER", "https://twitter.com/someone/status/1239").shown())
        // without the bearer token no guest token is handed out, and nothing is found
        val bearer = AppConfig.bearerToken
        try {
            AppConfig.bearerToken = ""
            assertTrue(extract("TWITTER", "https://twitter.com/someone/status/1230").items.isEmpty())
        } finally {
            AppConfig.bearerToken = bearer
        }
    }

    @Test
    fun downloaderSitesListTheTweetsFiles() {
        val bot = extract("BOTDOWNLOADER_TWITTER", "https://twitter.com/someone/status/1230?s=20")
        assertEquals(listOf("Tweet 1230", "1280x720 VIDEO $video/1280x720/video.mp4", "Video Cover IMAGE $cover",
            "640x360 VIDEO $video/640x360/video.mp4"), bot.shown())
        // the id is the tweet's, the last path piece
        assertEquals("1230", bot.id)
        assertEquals(listOf("twitter_1230", "1280x720 VIDEO $video/1280x720/video.mp4",
            "640x360 VIDEO $video/640x360/video.mp4", "Video Cover IMAGE $cover"),
            extract("TWDOWN", "https://twitter.com/someone/status/1230").shown())
    }

    @Test
    fun facebookReadsTheVideoPageAndFlagsTheLoginWall() {
        val fbcdn = "video.xx.fbcdn.net/v/12345"
        val expected = listOf("Video 12345", "HD Quality VIDEO $fbcdn/hd.mp4", "SD Quality VIDEO $fbcdn/sd.mp4",
            "Music AUDIO $fbcdn/audio.mp3", "Video Cover Photo IMAGE $fbcdn/thumb.jpg")
        val watch = extract("FACEBOOK", "https://m.facebook.com/watch/?v=12345")
        assertEquals(expected, watch.shown())
        assertEquals("12345" to "0:15", watch.id to watch.durationText)
        // a post link is asked for as its story.php page
        val post = UrlItem("https://www.facebook.com/someone/posts/12345")
        assertEquals(expected, extract("FACEBOOK", post).shown())
        assertEquals("https://www.facebook.com/story.php?story_fbid=12345&id=someone", post.pageUrl)
        val private = extract("FACEBOOK", "https://www.facebook.com/watch/?v=privateAbc")
        assertTrue(private.requiresLogin && private.items.isEmpty())
    }

    @Test
    fun getfvidListsTheVideoFilesWithoutTheAudio() {
        val fbcdn = "video.xx.fbcdn.net/v/12345"
        val result = extract("GETFVID_FACEBOOK", "https://m.facebook.com/watch/?v=12345")
        assertEquals(listOf("Facebook video 12345", "Download in HD Quality VIDEO $fbcdn/hd.mp4",
            "Download in Normal Quality VIDEO $fbcdn/sd.mp4"), result.shown())
        assertEquals("https://$fbcdn/thumb.jpg", result.items[0].thumbnail)
        assertTrue(extract("GETFVID_FACEBOOK", "https://www.facebook.com/watch/?v=privateAbc").items.isEmpty())
    }
}
