/*
 * Shared test support. startApp resets process-wide singletons before each test, and await and
 * idle run Robolectric's main looper. db and extract run the app's suspending work to completion,
 * and StartedActivities destroys activities after each test. Tests call startApp first and use
 * await whenever work on other threads posts back to the main looper.
 */
package app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import app.data.dao.FileDao
import app.download.DownloadHelper
import app.download.DownloadQueue
import app.downloader.model.DownloadStatus
import app.downloader.model.MediaResult
import app.downloader.model.UrlItem
import app.files.FileActions
import app.premium.PremiumLauncher
import app.stub.MediaStoreProvider
import app.stub.StubWebServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import videodownloader.pinterest.video.download.pinterestdownloader.data.AppDatabase

/**
 * What every test of the app needs, as a new process of the app has it on a device: the stand-in web
 * server, the stand-in MediaStore, a fresh database, EventBus and download queue, unpaid, and the
 * bundled config loaded. (Robolectric drops the main looper's messages between tests; an EventBus
 * main-thread delivery dropped so would leave its poster waiting for ever, and subscribers of earlier
 * tests would stay registered.)
 */
fun startApp(): Application {
    // first: the clients made from here on trust its certificates
    StubWebServer.start()
    // a download of an earlier test still starting or running would write into this test's database
    // and tell this test's screens of its start
    val running = listOf(DownloadStatus.WAITING.code, DownloadStatus.DOWNLOADING.code)
    // Waits up to 30 seconds for earlier downloads to leave the waiting and downloading states.
    // takeIf turns false into null so that await keeps polling, and a timeout fails the test.
    await(30) { DownloadQueue.downloadQueue.none { it.status in running }.takeIf { it } }
    DownloadQueue.downloadQueue.clear()
    DownloadQueue.downloadedItems.clear()
    DownloadHelper.pausedIds.clear()
    DownloadHelper.cancelledIds.clear()
    // Reflection writes the private premium flag, so every test begins unpaid.
    PremiumLauncher::class.java.getDeclaredField("premium").apply { isAccessible = true }.set(PremiumLauncher, false)
    AppConfig.remoteConfig = null
    AppConfig.adController = null
    AppConfig.clickCount = 0
    AppConfig.quotaUsed = 0
    MediaStoreProvider.install()
    // The open database is closed and the singleton nulled, so the next getInstance opens a new
    // one.
    AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let { instance ->
        (instance.get(null) as AppDatabase?)?.close()
        instance.set(null, null)
    }
    // Nulling the default instance makes EventBus.getDefault build a new bus with no subscribers.
    EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    val app = RuntimeEnvironment.getApplication()
    // The config is loaded last, onto the state that was just reset.
    AppConfig.initialize(app)
    return app
}

/** Runs the main looper until [value] gives non-null (work on other threads posts back to it). */
fun <T> await(seconds: Int = 10, value: () -> T?): T {
    // Polls every 20 ms by running the main looper, checking value, then sleeping so that other
    // threads can progress. The default limit is 10 seconds.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(20)
    }
    // Thrown as an AssertionError so JUnit reports a timeout as a test failure.
    throw AssertionError("timed out")
}

/** Runs [query] on the app's database, off the main thread as the app does. */
fun <T> db(query: (FileDao) -> T): T =
    runBlocking(Dispatchers.IO) { query(AppDatabase.getInstance(RuntimeEnvironment.getApplication()).fileDao()) }

/** Runs the main looper's due messages. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** What the source named [code] finds for [item], as the download tab asks it. */
fun extract(code: String, item: UrlItem): MediaResult = runBlocking { FileActions.createDownloader(code)!!.getMedia(item, false) }

/**
 * Wraps a bare link in a UrlItem for the overload above.
 */
fun extract(code: String, link: String): MediaResult = extract(code, UrlItem(link))

/** The activities a test starts, destroyed at its end: left alive they would stay on EventBus for the next tests. */
class StartedActivities : ExternalResource() {
    // Holds the controllers in start order until after() tears them down.
    private val started = mutableListOf<ActivityController<*>>()

    // setup() takes the activity through create, start and resume before it is returned.
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { started.add(it) }.get()

    // Each activity is paused, stopped and destroyed in that order.
    override fun after() = started.forEach { it.pause().stop().destroy() }
}
