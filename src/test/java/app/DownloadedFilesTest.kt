/*
 * Checks the downloaded tab and the file actions against real MediaStore rows and database rows
 * under Robolectric. saved creates a finished video the way a download leaves it, and the tests
 * open MainActivity or the private-folder activity through the StartedActivities rule. They then
 * drive the list rows, the popup menus and the AlertDialogs. Every result is read back from the
 * places that must agree: the fragment's items, the MediaStore entry behind mediaStoreId, the file
 * on disk, and the database rows found by status and location. Popup menus are found by searching
 * every shown window root for a ListView.
 */
package app

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.data.entity.FileEntity
import app.download.extract.ui.DownloadActionListener
import app.download.extract.ui.DownloadedItemsFragment
import app.downloader.model.DownloadStatus
import app.downloader.model.MediaFormat
import app.files.FileActions
import app.files.getContentUri
import app.files.getContentUriWithId
import app.files.getMediaInfoByUri
import cn.jzvd.Jzvd
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PlayVideoActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PrivateFolderDownloadedFilesActivity
import java.io.File

/** The downloaded tab: its list and the actions on a downloaded file, and the video player. */
@RunWith(RobolectricTestRunner::class)
class DownloadedFilesTest {
    private lateinit var context: Application

    @Before
    fun setUp() {
        context = startApp()
        // With ads off, no interstitial sits over the tab.
        AppConfig.adsEnabled = false
    }

    @get:Rule
    val activities = StartedActivities()

    /** A finished video as a download leaves it: its bytes under a MediaStore row, and its database row. */
    private fun saved(title: String, bytes: Int, status: DownloadStatus = DownloadStatus.DOWNLOADED): FileEntity {
        // The file goes in the public video directory under title + "_1.mp4", for example
        // "Sunset_1.mp4".
        val path = AppConfig.publicDirectory(context, MediaFormat.VIDEO.code) + File.separator + title + "_1.mp4"
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, File(path).name)
        // RELATIVE_PATH is the directory relative to the external storage root, so the MediaStore
        // file lands at path.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, File(path).parentFile!!.relativeTo(Environment.getExternalStorageDirectory()).path)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        // The returned uri's trailing id becomes mediaStoreId.
        val uri = context.contentResolver.insert(getContentUri(MediaFormat.VIDEO.code)!!, values)!!
        // Writes the given number of zero bytes, so sizes can be checked later.
        context.contentResolver.openOutputStream(uri, "w")!!.use { it.write(ByteArray(bytes)) }
        val file = FileEntity(url = "https://v.pinimg.com/videos/$title.mp4", title = title, filePath = path, fileName = title,
            size = bytes.toLong(), mediaType = MediaFormat.VIDEO.code, status = status.code, mimeType = "video/mp4",
            mediaStoreId = ContentUris.parseId(uri))
        // The id from the insert is kept so later updates hit this row.
        file.id = db { it.insert(file) }
        return file
    }

    /**
     * Built from the media type and mediaStoreId, the same way the code under test reaches the
     * file.
     */
    private fun mediaUri(file: FileEntity): Uri = getContentUriWithId(file.mediaType, file.mediaStoreId)!!

    /** The main screen on its downloaded tab. */
    private fun downloadedTab(): MainActivity {
        val main = activities.start(MainActivity::class.java)
        // Selecting the navigation item switches to the downloaded tab; idle lets the switch
        // finish.
        main.binding.bottomNavigation.selectedItemId = R.id.navigation_downloaded
        idle()
        return main
    }

    /** The shown row of [title], once the list has it. */
    private fun DownloadedItemsFragment.row(title: String): View = await {
        // Yields null while the fragment has no view, which keeps await polling.
        val list = view?.findViewById<RecyclerView>(R.id.recyclerView) ?: return@await null
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.textViewTitle)?.text == title }
    }

    /**
     * Read from the fragment's items, not the shown rows, so rows off screen are included too.
     */
    private fun DownloadedItemsFragment.titles() = items.map { it.title }

    /** Taps the row's menu button; the popup's list. */
    private fun popup(row: View): ListView {
        // idle lets the popup window show before it is searched.
        row.findViewById<View>(R.id.imageViewPopupMenu).performClick()
        idle()
        // Depth-first search that returns the first ListView in child order.
        fun find(view: View): ListView? = when (view) {
            is ListView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        val windows = WindowManagerGlobal.getInstance()
        // Searches only the shown window roots and takes the last match among them.
        return windows.viewRootNames.mapNotNull { windows.getRootView(it) }.filter { it.isShown }.mapNotNull { find(it) }.last()
    }

    /**
     * The menu titles, in adapter order.
     */
    private fun ListView.entries() = (0 until adapter.count).map { (adapter.getItem(it) as MenuItem).title.toString() }

    private fun ListView.choose(entry: String) {
        // Taps by position, found by title; a missing title gives -1.
        performItemClick(null, entries().indexOf(entry), 0)
        idle()
    }

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun downloadedTabListsTheFinishedPublicFilesWithTheirSizeAndPullToRefreshReloads() {
        val main = downloadedTab()
        val fragment = main.downloadedItemsFragment
        val empty = fragment.requireView().findViewById<View>(R.id.emptyText)
        // With no files, the empty text shows.
        await { empty.takeIf { it.visibility == View.VISIBLE } }

        // 1,536,000 bytes, which the row shows as "1.5 MB".
        saved("Sunset", 1536000)
        // Still downloading, so it must not be listed.
        saved("Running", 2048, DownloadStatus.DOWNLOADING)
        // Location 1 is where the move to private puts a file, so this one must not be listed
        // either.
        saved("Hidden", 4096).also { it.location = 1; db { dao -> dao.update(it) } }
        val refresh = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // SwipeRefreshLayout keeps its listener in a private field, and setting isRefreshing does
        // not call it, so the listener is called directly, as a pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        refresh.isRefreshing = true
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        val row = fragment.row("Sunset")
        assertEquals("1.5 MB", row.findViewById<TextView>(R.id.textViewFileSize).text)
        // Only the finished public file is listed.
        assertEquals(listOf("Sunset"), fragment.titles())
        assertEquals(View.GONE, empty.visibility)
        // The reload turns the spinner off.
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun openViewsTheFileAndShareSendsItsUri() {
        val file = saved("Sunset", 1536000)
        val fragment = downloadedTab().downloadedItemsFragment
        val row = fragment.row("Sunset")

        // Tapping a public row opens it with ACTION_VIEW on its MediaStore uri.
        row.performClick()
        val open = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(mediaUri(file), open.data)

        popup(row).choose("Share")
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/*", send.type)
        assertEquals(mediaUri(file), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun renameChangesTheNameInTheListTheMediaStoreAndTheDatabase() {
        val file = saved("Sunset", 1536000)
        val fragment = downloadedTab().downloadedItemsFragment
        fragment.row("Sunset")
        val item = fragment.items.single { it.title == "Sunset" }

        // The rename is started through the listener, with the item's position.
        fragment.adapter!!.listener.onRename(item, fragment.items.indexOf(item))
        idle()
        val name = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.editText)
        // The dialog is filled in with the current title.
        assertEquals("Sunset", name.text.toString())
        name.text = "Beach"
        // The positive button confirms.
        answer(DialogInterface.BUTTON_POSITIVE)

        fragment.row("Beach")
        // The extension is kept on the new name: "Beach" becomes "Beach.mp4".
        assertEquals("Beach.mp4", getMediaInfoByUri(context, mediaUri(file))!!.displayName)
        val stored = db { it.findByStatus(DownloadStatus.DOWNLOADED.code, 0) }.single()
        assertEquals("Beach.mp4", stored.fileName)
        // The file at the new path keeps all 1,536,000 bytes.
        assertEquals(1536000L, File(stored.filePath).length())
        // The old path no longer exists.
        assertFalse(File(file.filePath).exists())
    }

    @Test
    fun deleteAsksThenRemovesTheRowTheFileAndTheMediaStoreEntry() {
        val file = saved("Sunset", 1536000)
        val fragment = downloadedTab().downloadedItemsFragment
        val row = fragment.row("Sunset")

        row.findViewById<View>(R.id.imageViewDelete).performClick()
        idle()
        // The negative button cancels the delete.
        answer(DialogInterface.BUTTON_NEGATIVE)
        // 300 ms of real time, then idle, give any background delete a chance to run before the
        // check that the file is still there.
        Thread.sleep(300)
        idle()
        assertTrue(File(file.filePath).exists())

        row.findViewById<View>(R.id.imageViewDelete).performClick()
        idle()
        // The positive button confirms the delete.
        answer(DialogInterface.BUTTON_POSITIVE)
        await { fragment.items.takeIf { it.isEmpty() } }
        assertFalse(File(file.filePath).exists())
        assertNull(getMediaInfoByUri(context, mediaUri(file)))
        assertTrue(db { it.findByStatus(DownloadStatus.DOWNLOADED.code, 0) }.isEmpty())
        // Once the list is empty, the empty text shows again.
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.emptyText).visibility)
    }

    @Test
    fun moveToPrivateAndUnlockMoveTheFileOutOfAndBackIntoTheMediaStore() {
        val file = saved("Sunset", 1536000)
        val main = downloadedTab()
        val fragment = main.downloadedItemsFragment
        val menu = popup(fragment.row("Sunset"))
        // A public file's menu offers the move and not the unlock.
        assertTrue("Move to private folder" in menu.entries())
        assertFalse("Unlock" in menu.entries())

        menu.choose("Move to private folder")
        await { fragment.items.takeIf { it.isEmpty() } }
        // The move removes the MediaStore entry.
        assertNull(getMediaInfoByUri(context, mediaUri(file)))
        assertFalse(File(file.filePath).exists())
        // The database row now has location 1.
        val moved = db { it.findByStatus(DownloadStatus.DOWNLOADED.code, 1) }.single()
        // The file keeps all its bytes at the new path.
        assertEquals(1536000L, File(moved.filePath).length())

        val private = activities.start(PrivateFolderDownloadedFilesActivity::class.java)
        // This activity holds exactly one fragment, the list.
        val privateList = private.supportFragmentManager.fragments.single() as DownloadedItemsFragment
        val row = privateList.row("Sunset")
        // A private file plays inside the app: the tap starts PlayVideoActivity with type "file"
        // and the file path, not an ACTION_VIEW.
        row.performClick()
        val play = shadowOf(context).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, play.component!!.className)
        assertEquals("file", play.getStringExtra("type"))
        assertEquals(moved.filePath, play.getStringExtra("file_path"))

        // a MediaStore that takes no new row: the unlock fails and the file stays private
        val store = ShadowContentResolver.getProvider(mediaUri(file))
        // Registers a provider under the MediaStore authority whose insert returns null, so the
        // unlock cannot create a new row.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun getType(uri: Uri): String? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        popup(row).choose("Unlock")
        // The failure shows up only as the "unlock_private_fail" event.
        await { FirebaseAnalytics.getInstance(context).events.takeIf { "unlock_private_fail" in it } }
        // The file and its database row stay private and unchanged.
        assertEquals(1536000L, File(moved.filePath).length())
        assertEquals(moved.filePath, db { it.findByStatus(DownloadStatus.DOWNLOADED.code, 1) }.single().filePath)
        // Puts the original provider back so the second unlock can succeed.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store)

        val privateMenu = popup(row)
        // A private file's menu is the reverse of a public one's.
        assertTrue("Unlock" in privateMenu.entries())
        assertFalse("Move to private folder" in privateMenu.entries())
        privateMenu.choose("Unlock")
        // After the unlock the private list is empty, and the main list shows the file again.
        await { privateList.items.takeIf { it.isEmpty() } }
        fragment.row("Sunset")
        val back = db { it.findByStatus(DownloadStatus.DOWNLOADED.code, 0) }.single()
        // The new MediaStore entry reports the full 1,536,000 bytes.
        assertEquals(1536000L, getMediaInfoByUri(context, mediaUri(back))!!.size)
        // The private copy is removed.
        assertFalse(File(moved.filePath).exists())
    }

    @Test
    fun playerPlaysALinkFromTheDownloadingListOrAFile() {
        val main = downloadedTab()
        val running = saved("Running", 2048, DownloadStatus.DOWNLOADING)
        // Tapping a downloading item starts the player with type "url".
        DownloadActionListener(main.downloadFragment).onItemClick(running, 0)
        val link = shadowOf(context).nextStartedActivity
        assertEquals("url", link.getStringExtra("type"))
        // The player is started with the intent the tap produced.
        val linkPlayer = activities.start(PlayVideoActivity::class.java, link).binding.videoPlayer
        assertEquals(running.url, linkPlayer.jzDataSource.currentUrl)
        // The player has started preparing the link.
        assertEquals(Jzvd.STATE_PREPARING, linkPlayer.state)
        assertEquals("Running", linkPlayer.titleTextView.text)

        // A private file written directly, with no extension.
        val privateFile = File(AppConfig.privateDirectory(context, MediaFormat.VIDEO.code), "Sunset").apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(2048))
        }
        val file = FileEntity(title = "Sunset", filePath = privateFile.path, mediaType = MediaFormat.VIDEO.code,
            status = DownloadStatus.DOWNLOADED.code, location = 1)
        FileActions.openFileEntity(file, main, "")
        // Starts the player with the intent that openFileEntity produced.
        val filePlayer = activities.start(PlayVideoActivity::class.java, shadowOf(context).nextStartedActivity).binding.videoPlayer
        // For a file, the player's source is its path.
        assertEquals(privateFile.path, filePlayer.jzDataSource.currentUrl)
        assertEquals(Jzvd.STATE_PREPARING, filePlayer.state)
    }
}
