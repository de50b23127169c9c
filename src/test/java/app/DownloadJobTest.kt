/*
 * Runs the download path end to end in Robolectric. A link typed into the download tab is
 * extracted, an option's download icon is tapped, and the bytes stored in the MediaStore must
 * equal the bytes served for the 720p video. Along the way the test follows the database row, the
 * downloading-list row and the bottom-navigation badge. setUp turns ads off and sets a quota of
 * 100 so no ad or quota dialog gets in the way, and tearDown ends the activity after each test.
 * EventBus subscribers control timing by blocking the download's thread at its start or first
 * progress event, or by running pause and cancel actions from there, while waitFor advances the
 * main looper's clock in 50 ms steps.
 */
package app

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.data.entity.FileEntity
import app.download.DownloadHelper
import app.download.DownloadQueue
import app.download.extract.ui.DownloadFragment
import app.downloader.model.DownloadProgressEvent
import app.downloader.model.DownloadStartEvent
import app.downloader.model.DownloadStatus
import app.downloader.model.MediaFormat
import app.downloader.model.MediaItem
import app.downloader.model.MediaResult
import app.downloader.model.Site
import app.files.FileUtils
import app.stub.Media
import app.stub.StubWebServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The download job: an option picked in the dialog, streamed into the MediaStore, with its row and the badge. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobTest {
    /**
     * Extracting this link gives an options dialog titled "Pin 123456789".
     */
    private val pin = "https://www.pinterest.com/pin/123456789/"
    /**
     * The content every finished download here must equal byte for byte.
     */
    private val served720 = Media.bytes("/videos/123456789/720p.mp4")
    private lateinit var app: Application
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private lateinit var fragment: DownloadFragment

    @Before
    fun setUp() {
        app = startApp()
        AppConfig.adsEnabled = false
        // A large enough quota that no test runs into the limit.
        AppConfig.quotaRemaining = 100
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = activity.get()
        // single throws unless exactly one DownloadFragment is attached.
        fragment = main.supportFragmentManager.fragments.single { it is DownloadFragment } as DownloadFragment
    }

    @After
    fun tearDown() {
        // Takes the activity through pause, stop and destroy in that order at the end of each
        // test.
        activity.pause().stop().destroy()
    }

    /**
     * Called by each test that needs it; the no-network test leaves it out so the download asks
     * for the permission.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * The finished rows read from the database; empty until a download completes.
     */
    private fun downloaded() = db { it.findByStatus(DownloadStatus.DOWNLOADED.code, 0) }

    /** Runs the main looper, with its clock, until [value] gives non-null. */
    private fun <T> waitFor(value: () -> T?): T = await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); value() }

    /** Option [index] of the dialog once it shows the options of [title]. */
    private fun option(title: String, index: Int): View = waitFor {
        // Only a dialog that is showing with this exact title counts, so an earlier dialog does
        // not. getChildAt yields null until the row is laid out, which keeps the wait going.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.textViewTitle).text == title }
            ?.findViewById<RecyclerView>(R.id.recyclerViewDownloadOptions)?.getChildAt(index)
    }

    /** Extracts [link] through the download tab and taps the download icon of option [index]. */
    private fun pick(link: String, index: Int) {
        // The link goes through the same input and button a user would use.
        fragment.binding.searchInput.setText(link)
        fragment.binding.extractButton.performClick()
        // option waits for the extracted dialog, so the tap lands on a bound row.
        option("Pin 123456789", index).findViewById<View>(R.id.imageViewDownload).performClick()
    }

    /** The downloading list's row, once its item has [status]. */
    private fun row(status: DownloadStatus): View = waitFor {
        // A row counts only when downloadItems holds exactly one item with that status;
        // singleOrNull gives null for none or for several, and the wait goes on.
        fragment.binding.downloadingList.getChildAt(0)?.takeIf { fragment.downloadItems.singleOrNull()?.status == status.code }
    }

    /** The file behind a MediaStore row, null once the row is gone. */
    private fun mediaFile(id: Long): File? =
        app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns._ID + " = ?", arrayOf(id.toString()), null)!!
            .use { if (it.moveToFirst()) File(it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))) else null }

    /**
     * The download tab's badge number, or null when it has no badge.
     */
    private fun badge(): Int? = main.findViewById<BottomNavigationView>(R.id.bottomNavigation).getBadge(R.id.navigation_download)?.number

    /** Runs [action] on the download's thread at its first progress report, as a tap on the row would then. */
    private fun atFirstProgress(action: (FileEntity) -> Unit) = EventBus.getDefault().register(object {
        // Makes the action run at the first progress event only. The subscriber is still
        // registered and receives later events, but does nothing with them.
        var done = false

        @Subscribe
        fun onProgress(event: DownloadProgressEvent) {
            if (!done) {
                done = true
                // Runs on the thread that posted the event, the download's own thread.
                action(event.task)
            }
        }
    })

    @Test
    fun pickingAnOptionDownloadsItIntoTheMediaStore() {
        grant()
        // the download waits at its start, then at its first progress report, while the row and the badge are looked at
        val started = CountDownLatch(1)
        val progressed = CountDownLatch(1)
        val firstProgress = AtomicInteger()
        EventBus.getDefault().register(object {
            @Subscribe
            fun onStart(event: DownloadStartEvent) {
                // Holds the download's thread for up to 10 s at its start, so the row still reads
                // "downloading" when it is checked; the timeout lets the download go on if the
                // latch is never released.
                started.await(10, TimeUnit.SECONDS)
            }

            @Subscribe
            fun onProgress(event: DownloadProgressEvent) {
                // compareAndSet stores only the first nonzero report and blocks on that one. A
                // first report of 0 leaves the value at 0, so the next report also passes the
                // check and waits; this is how the progress shown stays between 1 and 99.
                if (firstProgress.compareAndSet(0, event.progress)) progressed.await(10, TimeUnit.SECONDS)
            }
        })
        pick(pin, 0)
        val running = row(DownloadStatus.DOWNLOADING)
        assertEquals(app.getString(R.string.download_status_downloading), running.findViewById<TextView>(R.id.textViewStatus).text)
        // A badge of 1 for the one running download.
        assertEquals(1, waitFor { badge() })
        // Lets the download go on from its start.
        started.countDown()
        // Waits until the row shows the recorded progress: a stored 37 must read "37%", and the
        // value must lie strictly between 0 and 100.
        waitFor { running.findViewById<TextView>(R.id.textViewProgress).text.takeIf { firstProgress.get() in 1..99 && it == "${firstProgress.get()}%" } }
        // Lets the download run to the end.
        progressed.countDown()

        val done = waitFor { downloaded().firstOrNull() }
        // The stored size equals the full length of the served file.
        assertEquals(served720.size.toLong(), done.size)
        assertEquals(100, done.progress)
        assertArrayEquals(served720, mediaFile(done.mediaStoreId)!!.readBytes())
        // The MediaStore file carries the same name as the row's filePath.
        assertEquals(File(done.filePath).name, mediaFile(done.mediaStoreId)!!.name)
        // Once it finishes, the item leaves the downloading list.
        waitFor { fragment.downloadItems.isEmpty().takeIf { it } }
        assertNull(badge())
        // The finished row's view is taken off the list.
        assertFalse(running.isAttachedToWindow)
    }

    @Test
    fun pausedDownloadResumesByRangeToTheSameBytes() {
        grant()
        // Pauses from inside the download at its first progress report, leaving part of the file
        // written.
        atFirstProgress { fragment.downloadAdapter!!.listener.onPauseDownload(it, 0) }
        pick(pin, 0)
        val paused = row(DownloadStatus.PAUSED)
        val item = fragment.downloadItems.single()
        val stored = item.downloadedSize
        // Only part of the file is stored: at least one byte and less than the whole.
        assertTrue(stored in 1 until served720.size)
        // The MediaStore file's length equals downloadedSize, the offset that the resume starts
        // from.
        assertEquals(stored, mediaFile(item.mediaStoreId)!!.length())
        assertEquals("${item.progress}%", paused.findViewById<TextView>(R.id.textViewProgress).text)
        assertTrue(item.progress in 1..99)
        // A paused download still counts toward the badge.
        assertEquals(1, waitFor { badge() })
        // "download again" of the row's menu extracts the pin's page anew
        fragment.downloadAdapter!!.listener.onDownloadAgain(item, 0)
        assertEquals(pin, fragment.binding.searchInput.text.toString())
        // The dialog appearing shows that the page was extracted again.
        option("Pin 123456789", 0)

        // The resume icon sits on the paused row.
        paused.findViewById<View>(R.id.imageViewResume).performClick()
        val done = waitFor { downloaded().firstOrNull() }
        assertArrayEquals(served720, mediaFile(done.mediaStoreId)!!.readBytes())
        // The resume asks only for the missing part: if 1000 bytes were stored, the last request
        // for that path carries "bytes=1000-".
        assertEquals("bytes=$stored-", StubWebServer.requests.last { it.path == "/videos/123456789/720p.mp4" }.getHeader("Range"))
        waitFor { fragment.downloadItems.isEmpty().takeIf { it } }
        assertNull(badge())
    }

    @Test
    fun serverAnsweringRangeWithTheWholeFileRestartsIt() {
        grant()
        // a paused download whose stored part is longer than the file: the server answers 200
        val uri = app.contentResolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "restart.mp4"); put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/VideoDownloader") })!!
        // Append mode "wa" writes 200,000 zero bytes as the stored part.
        app.contentResolver.openOutputStream(uri, "wa")!!.use { it.write(ByteArray(200_000)) }
        // A paused entity of size 200,000 pointing at that MediaStore row, built directly rather
        // than through the dialog.
        val item = FileEntity(url = "https://v.pinimg.com/videos/123456789/720p.mp4", filePath = File(AppConfig.publicDirectory(app, 1), "restart.mp4").path,
            mediaType = MediaFormat.VIDEO.code, status = DownloadStatus.PAUSED.code, size = 200_000, mediaStoreId = uri.lastPathSegment!!.toLong())
        // The id from the insert is kept so later lookups match this row.
        item.id = db { it.insert(item) }
        // Put into the queue directly so the resume below finds it there.
        DownloadQueue.enqueue(item, true)

        fragment.downloadAdapter!!.listener.onResumeDownload(item, 0)
        val done = waitFor { downloaded().firstOrNull() }
        // The request still asks from byte 200,000.
        assertEquals("bytes=200000-", StubWebServer.requests.last { it.path == "/videos/123456789/720p.mp4" }.getHeader("Range"))
        // The result equals the served file exactly, so the 200,000-byte prefix was thrown away
        // rather than kept in front of the whole file.
        assertArrayEquals(served720, mediaFile(done.mediaStoreId)!!.readBytes())
        // The size is the full file length, not the old 200,000.
        assertEquals(served720.size.toLong(), done.size)
    }

    @Test
    fun cancelRemovesTheRowTheDatabaseEntryAndTheFile() {
        grant()
        // running: the download stops itself at the next chunk
        var first: FileEntity? = null
        atFirstProgress {
            first = it
            // Cancels from inside the running download.
            fragment.downloadAdapter!!.listener.onCancelDownload(it, 0)
            // Keeps the download's thread here until its id is in cancelledIds, so the next chunk
            // sees the cancel.
            while (it.id !in DownloadHelper.cancelledIds) Thread.sleep(5)
        }
        pick(pin, 0)
        // All four conditions must hold together: the action ran, the queue and the list are
        // empty, and the badge is gone.
        waitFor { (first != null && DownloadQueue.downloadQueue.isEmpty() && fragment.downloadItems.isEmpty() && badge() == null).takeIf { it } }
        // paused: the stop icon removes it at once
        atFirstProgress { fragment.downloadAdapter!!.listener.onPauseDownload(it, 0) }
        // The second option gives a separate download.
        pick(pin, 1)
        val paused = row(DownloadStatus.PAUSED)
        val second = fragment.downloadItems.single()
        // The partly written file exists before the stop.
        assertTrue(mediaFile(second.mediaStoreId)!!.exists())
        // The stop icon on a paused row.
        paused.findViewById<View>(R.id.imageViewStop).performClick()
        waitFor { fragment.downloadItems.isEmpty().takeIf { it } }
        // its row tapped again before the list was reloaded: nothing left to remove, the list reloads
        fragment.downloadItems.add(second)
        fragment.downloadAdapter!!.listener.onCancelDownload(second, 0)
        waitFor { fragment.downloadItems.isEmpty().takeIf { it } }

        // For both downloads, neither a MediaStore row nor a database row by path is left.
        for (cancelled in listOf(first!!, second)) {
            assertNull(mediaFile(cancelled.mediaStoreId))
            assertNull(db { it.findByPath(cancelled.filePath) })
        }
        // Nothing is left in the queue.
        assertTrue(DownloadQueue.downloadQueue.isEmpty())
        assertNull(badge())
    }

    @Test
    fun optionRowGetsItsSizeAndTheFileNameKeepsOnlySafeCharacters() {
        grant()
        // Non-ASCII letters, a colon, a question mark, a slash, '#' and quotes, followed by 40
        // repeats of "long " (200 characters), so the name must be cleaned and shortened.
        val title = "Çat: vidéo?/ #1 with \"quotes\" " + "long ".repeat(40)
        val result = MediaResult(pin, title, null, "", 0, null,
            mutableListOf(MediaItem("https://v.pinimg.com/videos/123456789/720p.mp4", "720p", MediaFormat.VIDEO, "mp4", "", 0, "720x1280")), true)
        // The source is set before showOptions, so the options are shown for this site.
        fragment.downloadDialogController!!.apply { webSource = Site.PINTEREST.webSource }.showOptions(result)
        // the option came without a size: the row asks the server for it
        val size = FileUtils.formatFileSize(served720.size.toLong())
        // Waits until the size cell is shown and reads formatFileSize of the served length.
        waitFor { option(title, 0).takeIf { it.findViewById<TextView>(R.id.textViewDownloadOptionSize).run { isShown && text == size } } }
            .findViewById<View>(R.id.imageViewDownload).performClick()
        val done = waitFor { downloaded().firstOrNull() }
        val name = File(done.filePath).name
        // The name must be the fixed prefix, then lowercase letters, digits and single spaces with
        // the accented letters and punctuation gone, then an underscore, 13 digits and ".mp4".
        assertTrue(name, name.matches(Regex("pinterest_at vid o 1 with quotes long[a-z ]*_\\d{13}\\.mp4")))
        // The name without ".mp4" fits within filenameMaxLength.
        assertTrue(name.length - ".mp4".length <= AppConfig.filenameMaxLength)
        // The database keeps the original title, unchanged, as fileName.
        assertEquals(title, done.fileName)
        assertEquals(name, mediaFile(done.mediaStoreId)!!.name)
    }

    @Test
    fun noNetworkOrNoStoragePermissionStartsNothing() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        fragment.binding.searchInput.setText(pin)
        fragment.binding.extractButton.performClick()
        val download = option("Pin 123456789", 0).findViewById<View>(R.id.imageViewDownload)

        // Saved so the network can be put back afterwards.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        download.performClick()
        // With no active network the tap stops at the network toast.
        assertEquals(app.getString(R.string.network_connection_error), ShadowToast.getTextOfLatestToast())
        shadowOf(connectivity).setActiveNetworkInfo(network)

        download.performClick()
        // Without the storage permission, the tap asks for WRITE_EXTERNAL_STORAGE.
        val request = shadowOf(main).lastRequestedPermission
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in request.requestedPermissions)
        // No new toast yet: the latest is still the network one.
        assertEquals(app.getString(R.string.network_connection_error), ShadowToast.getTextOfLatestToast())
        // Refuses every permission asked for.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(app.getString(R.string.please_allow_file_write_permission_for_download), ShadowToast.getTextOfLatestToast())

        // A second of looper time gives any delayed start a chance to run before the checks that
        // nothing started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(DownloadQueue.downloadQueue.isEmpty())
        assertTrue(downloaded().isEmpty())
    }
}
