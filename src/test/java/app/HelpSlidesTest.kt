/*
 * Checks the help slide screen, reached either from the how-to button of an options dialog or by
 * an intent naming its class with a type extra. startHelp loads the activity class by name and
 * runs it to resume. slides takes the CustomAppIntroFragment pages from the ViewPager's adapter,
 * and titles reads their param1 argument. tap clicks a visible control by its text and lets the
 * clock move on, using find to walk the view tree. Assertions cover slide titles, pictures,
 * disclaimer text, the is_appintro cut, and that Done and Skip finish the screen.
 */
package app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.intro.CustomAppIntroFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HelpSlidesTest {
    /**
     * Kept as a class name and loaded with Class.forName in startHelp, so the test needs no
     * compile-time reference to that activity.
     */
    private val helpActivity = "videodownloader.pinterest.video.download.pinterestdownloader.ui.appintro.HelpIntroActivity"

    @Test
    fun helpButtonOfAPinterestResultShowsThePinterestSlidesAndTheDisclaimerAndDoneCloses() {
        val app = startApp()
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://www.pinterest.com/pin/123456789/")
        Robolectric.buildActivity(MainActivity::class.java, share).setup()
        // Waits for a showing dialog whose options list has at least one item. ?: 0 counts a
        // missing list or adapter as empty.
        val options = await(30) {
            ShadowDialog.getShownDialogs().lastOrNull {
                it.isShowing && (it.findViewById<RecyclerView>(R.id.recyclerViewDownloadOptions)?.adapter?.itemCount ?: 0) > 0
            }
        }
        options.findViewById<View>(R.id.buttonHowTo).performClick()
        // The how-to button starts the help screen. startHelp builds it from this recorded intent,
        // extras included.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(helpActivity, started.component!!.className)
        val help = startHelp(started)

        // paged to the disclaimer, each slide shows its title and its picture or icon
        repeat(2) { tap(help, "Next") }
        // Two Next taps from the first slide reach the third and last one, the disclaimer.
        val slides = slides(help)
        assertEquals(
            listOf(R.string.pinterest_help_tutorial_from_share_title, R.string.pinterest_help_tutorial_select_quality_title,
                R.string.disclaimer).map(app::getString),
            slides.map { it.title })
        // The two tutorial slides use their own drawables, and the disclaimer uses the info icon.
        assertEquals(listOf(R.drawable.intro_help_pinterest_1, R.drawable.intro_help_pinterest_2, R.drawable.ic_info),
            slides.map { it.drawableResId })
        assertEquals(app.getString(R.string.disclaimer_description_pinterest), slides[2].description)
        // Each slide's title view must match its title, and each image view must end up with a
        // drawable.
        slides.forEach { slide ->
            assertEquals(slide.title, slide.binding.titleText.text.toString())
            await<Any> { slide.binding.imageView.drawable }
        }
        tap(help, "Done")
        // Done finishes the help screen.
        assertTrue(help.isFinishing)
    }

    @Test
    fun allDownloaderTypeShowsItsSlidesWithImagesFromTheirLinksAndTheAppIntroOnlyTheFirst() {
        val app = startApp()
        // Opened directly, with only the type extra.
        val help = startHelp(Intent().setClassName(app, helpActivity).putExtra("type", "ALL_DOWNLOADER"))
        val slides = slides(help)
        assertEquals(
            listOf(R.string.all_downloader_help_tutorial_title, R.string.all_downloader_insta_help_tutorial_title,
                R.string.all_downloader_twitter_help_tutorial_title, R.string.all_downloader_tiktok_help_tutorial_title,
                R.string.disclaimer).map(app::getString),
            titles(help))
        // The four tutorial slides take their pictures from a link in param3, all under one image
        // host. The disclaimer is left out of this check.
        assertTrue(slides.take(4).all { it.requireArguments().getString("param3")!!.startsWith("https://i.ibb.co/") })
        // the first slide's picture comes from its link (no drawable to fall back on)
        await { slides[0].binding.imageView.drawable }
        // Skip finishes the screen at once from the first slide.
        tap(help, "Skip")
        assertTrue(help.isFinishing)

        // is_appintro cuts the same type down to its first slide.
        val intro = startHelp(Intent().setClassName(app, helpActivity).putExtra("type", "ALL_DOWNLOADER")
            .putExtra("is_appintro", true))
        assertEquals(listOf(app.getString(R.string.all_downloader_help_tutorial_title)), titles(intro))
    }

    private fun startHelp(intent: Intent): Activity {
        // The cast is unchecked because Class.forName returns Class<*>. setup() runs the lifecycle
        // to resume before the activity is returned.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun slides(help: Activity): List<CustomAppIntroFragment> {
        // The pager is found by type anywhere in the decor view. The cast fails if none exists.
        val pager = find(help.window.decorView) { it is ViewPager } as ViewPager
        val adapter = pager.adapter as androidx.fragment.app.FragmentPagerAdapter
        // One fragment per adapter position, in page order.
        return (0 until adapter.count).map { adapter.getItem(it) as CustomAppIntroFragment }
    }

    /** The slides' titles as given to newInstance (read before each slide is created). */
    private fun titles(help: Activity) = slides(help).map { it.requireArguments().getString("param1") }

    /** Taps a control of the AppIntro screen and lets the pager scroll to its page. */
    private fun tap(help: Activity, text: String) {
        // Only a shown TextView with exactly that text matches. !! throws if the control is
        // missing.
        find(help.window.decorView) { it is TextView && it.isShown && it.text.toString() == text }!!.performClick()
        // idleFor also moves the clock on by one second, so delayed tasks due in that time run
        // too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Depth-first, parent before children. Returns the first match, the root included, or null
     * when nothing matches.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }
}
