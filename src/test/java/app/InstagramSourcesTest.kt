/*
 * Calls extract with an Instagram source code and a link, then compares the MediaResult through
 * shown(), which flattens it to the title plus one string per option. Links carry extra path
 * segments and query parameters, to check that only the post, story or highlight id counts.
 * InstagramServices supplies the story and highlight media ids the links need. Private content is
 * expected as an empty result with requiresLogin set.
 */
package app

import app.downloader.model.MediaResult
import app.stub.InstagramServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

/** The four Instagram sources, as the download tab reaches them: posts with one or several media, stories, highlights. */
@RunWith(RobolectricTestRunner::class)
class InstagramSourcesTest {
    @Before
    fun setUp() {
        startApp()
    }

    /** The title, then each option as "title format file" (file = the URL's path). */
    private fun MediaResult.shown() = listOf(title) + items.map { "${it.title} ${it.format} ${it.url.substringAfter(".com")}" }

    @Test
    fun instagramReadsPostsAsJsonAndFlagsPrivateOnesForLogin() {
        // The trailing comments segment and igshid query are dropped, and the title and files use
        // only the code multiAbc.
        val multi = extract("INSTAGRAM", "https://www.instagram.com/p/multiAbc/comments/?igshid=x")
        assertEquals(listOf("Post multiAbc", "Image1 IMAGE /v/multiAbc/1.jpg", "MP4 - Video2 VIDEO /v/multiAbc/2.mp4"), multi.shown())
        // resolution follows item order: the image, then the video.
        assertEquals(listOf("1080x1350", "720x1280"), multi.items.map { it.resolution })
        // a single video gets its cover, and its duration in ms
        val reel = extract("INSTAGRAM", "https://www.instagram.com/reel/Abc1/")
        assertEquals(listOf("Post Abc1", "MP4 - Video1 VIDEO /v/Abc1/1.mp4", "Cover Photo - 720x1280 IMAGE /v/Abc1/1.jpg"), reel.shown())
        // The reel's duration is shown as minutes and seconds.
        assertEquals("0:12", reel.durationText)
        val private = extract("INSTAGRAM", "https://www.instagram.com/p/privateAbc/")
        // A private post gives no items and sets requiresLogin, rather than failing.
        assertTrue(private.requiresLogin && private.items.isEmpty())
    }

    @Test
    fun instagramListsTheLinkedStoryAndTheItemsOfAHighlight() {
        // The id of alice's first story, as InstagramServices builds it.
        val pk = InstagramServices.storyPk("alice", 1)
        // A story result is titled by the user name, and utm_source is ignored.
        assertEquals(listOf("alice", "720x1280 VIDEO /s/$pk/story.mp4", "Video Cover Photo - 1 IMAGE /s/$pk/story.jpg"),
            extract("INSTAGRAM", "https://www.instagram.com/stories/alice/$pk/?utm_source=ig").shown())
        // A highlight lists every item, each video followed by its cover.
        assertEquals(listOf("Highlight Hl1", "720x1280 VIDEO /s/Hl11/story.mp4",
            "Video Cover Photo - 1 IMAGE /s/Hl11/story.jpg", "1080x1920 IMAGE /s/Hl12/story.jpg"),
            extract("INSTAGRAM", "https://www.instagram.com/stories/highlights/Hl1/").shown())
        // a shared /s/ code is followed to its highlight; story_media_id picks the one item
        val code = Base64.getEncoder().encodeToString("highlight:Hl2".toByteArray())
        val one = extract("INSTAGRAM", "https://www.instagram.com/s/$code?story_media_id=" + InstagramServices.highlightMediaId("Hl2", 2))
        // Only the item matching story_media_id is kept.
        assertEquals(listOf("Highlight Hl2", "1080x1920 IMAGE /s/Hl22/story.jpg"), one.shown())
        // The result's id is the highlight, not the media.
        assertEquals("Hl2", one.id)
        // A private user's story also asks for login.
        assertTrue(extract("INSTAGRAM", "https://www.instagram.com/stories/private_bob/" +
            InstagramServices.storyPk("private_bob", 1) + "/").requiresLogin)
    }

    @Test
    fun downloaderSitesListThePostsFiles() {
        // Each site labels and orders the same two files its own way, and INSTASAVE_INSTAGRAM
        // gives an empty title.
        assertEquals(listOf("Post multiAbc", "Video VIDEO /v/multiAbc/2.mp4", "Image IMAGE /v/multiAbc/1.jpg"),
            extract("BOTDOWNLOADER_INSTAGRAM", "https://www.instagram.com/p/multiAbc/").shown())
        assertEquals(listOf("", "jpg - 1 IMAGE /v/multiAbc/1.jpg", "mp4 - 2 VIDEO /v/multiAbc/2.mp4"),
            extract("INSTASAVE_INSTAGRAM", "https://www.instagram.com/p/multiAbc/?igshid=x").shown())
        assertEquals(listOf("Post multiAbc", "Image - 1080x1350 IMAGE /v/multiAbc/1.jpg", "Video - 720x1280 VIDEO /v/multiAbc/2.mp4"),
            extract("INSTAPHOTODOWNLOADER", "https://www.instagram.com/p/multiAbc/").shown())
        // a private post: the sites find nothing
        for (code in listOf("BOTDOWNLOADER_INSTAGRAM", "INSTASAVE_INSTAGRAM", "INSTAPHOTODOWNLOADER")) {
            // The source code is the failure message, so a failure names the site.
            assertEquals(code, 0, extract(code, "https://www.instagram.com/p/privateAbc/").items.size)
        }
    }
}
