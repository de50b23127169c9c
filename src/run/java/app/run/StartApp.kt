/*
 * Drives the app under Robolectric as one test that keeps its own stack of activity controllers.
 * start launches the first intent and then loops every 100 ms. Each pass advances the main looper
 * by the elapsed wall time, launches the app's own started activities, tears down finished ones
 * with their results, answers permissions, closes ads and logs in. It then compares the on-screen
 * text to decide when the screen has settled. Settling brings either the next tap or the end,
 * after which the screen, media and a PNG are written. Every helper works through stack, top and
 * windows, so they all act on the topmost activity.
 */
package app.run

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import app.download.DownloadQueue
import app.downloader.model.DownloadStatus
import app.stub.InstagramServices
import app.stub.Media
import app.stub.MediaStoreProvider
import app.stub.StubWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.UUID
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews.LoginFacebookWebViewActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews.LoginInstagramWebViewActivity

/**
 * The start command (see README): launches the app under Robolectric as Android does, with the
 * stand-in web server up: the manifest's launcher activity, or, given -Dlink=<url>, the activity that
 * takes a shared text, with that link. Each activity the app starts is started in turn, permission
 * requests are allowed, -Dtap taps views in turn (see tap), and with -Dlogin=true it logs in when
 * the app asks. The main looper's clock follows the wall clock; toasts and what the app hands to
 * other apps are printed. When the screen has settled it prints the texts on screen and the files
 * of the stand-in MediaStore, and writes target/screen.png.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StubWebServer.start()
        MediaStoreProvider.install()
        // media arrive at a phone's pace, so a download can be watched (and paused)
        Media.bytesPerSecond = 16 * 1024
        val app = RuntimeEnvironment.getApplication()
        // a phone has a mail app, so the feedback mail can go out
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "mail.Compose" } })
        val link = System.getProperty("link").orEmpty()
        // Blank entries are dropped, so -Dtap=a,,b gives a then b. Without the property the list
        // is empty and the run only waits to settle.
        val taps = System.getProperty("tap").orEmpty().split(',').filter { it.isNotBlank() }.toMutableList()
        val intent = if (link.isEmpty()) {
            // The manifest's launcher intent; the !! fails at once if the app has none.
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                .setPackage(app.packageName).also {
                    // The first activity that accepts a shared text/plain becomes the explicit
                    // target, because launch needs a component class name.
                    val target = app.packageManager.queryIntentActivities(it, 0).first().activityInfo
                    it.setClassName(target.packageName, target.name)
                }
        }
        launch(intent)
        var lastTexts = ""
        // stableSince marks the last change of text. start bounds the wait for each tap and is
        // reset after every successful tap. clock is the wall time the looper has been advanced
        // to.
        var stableSince = System.currentTimeMillis()
        var start = stableSince
        var clock = stableSince
        var toasts = 0
        // Stops after TIMEOUT_MS without a successful tap, or when every activity has finished.
        while (System.currentTimeMillis() - start < TIMEOUT_MS && stack.isNotEmpty()) {
            // the main looper's clock follows the wall clock, so countdowns and delayed tasks run
            val now = System.currentTimeMillis()
            // Advances only by the time since the previous pass, about 100 ms plus work, so a task
            // delayed by 5 seconds runs after about 5 seconds of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            clock = now
            // Drains every intent started since the last pass. Only the app's own components are
            // launched, permission requests are left to allowPermissions, and everything else is
            // printed.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { next ->
                if (next.component?.packageName == app.packageName) launch(next)
                else if (next.action != PackageManager.ACTION_REQUEST_PERMISSIONS) println("== sent out of the app: $next ${next.extras ?: ""}")
            }
            // finished activities leave, and the one below comes back
            stack.filter { it.get().isFinishing }.forEach { finished ->
                val wasTop = finished === stack.last()
                // wasTop is taken before removal. Only when the top one finishes does the one
                // below restart, resume and get the result; a finished lower activity is just torn
                // down.
                stack.remove(finished)
                finished.pause().stop().destroy()
                if (wasTop) stack.lastOrNull()?.restart()?.resume()?.let { returnResult(finished.get(), it.get()) }
            }
            // Stops once the last activity has finished, since every helper below needs a top.
            if (stack.isEmpty()) break
            // The count only grows, so comparing it with the previous pass prints a new toast
            // once. Several toasts in one pass print only the latest.
            if (ShadowToast.shownToastCount() > toasts) println("== toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            closeFullScreenAd()
            allowPermissions()
            if (login) tapLogIn()
            // progress figures change all the time: before a tap the topmost window has settled when
            // nothing else in it does (a countdown dialog over running downloads); at the end, the
            // whole screen, when they stop too
            val figures = taps.isEmpty()
            val texts = if (figures) texts() else texts(windows().last())
            // While taps remain, digits are dropped from both sides, so a line reading 41% and one
            // reading 42% compare equal; at the end every character counts.
            if (texts.filter { figures || !it.isDigit() } != lastTexts.filter { figures || !it.isDigit() }) {
                stableSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - stableSince > SETTLED_MS) {
                // at the end, downloads that wait or run off screen are waited for too
                val running = listOf(DownloadStatus.WAITING.code, DownloadStatus.DOWNLOADING.code)
                // With no taps left, the run ends only when no queued download is waiting or
                // downloading; otherwise it loops until the timeout.
                if (taps.isEmpty() && DownloadQueue.downloadQueue.none { it.status in running }) break
                // a label not on screen yet is waited for, until the run times out
                if (taps.isNotEmpty() && tap(taps.first())) {
                    taps.removeAt(0)
                    start = System.currentTimeMillis()
                }
                // Reset in every case, so the next check waits another SETTLED_MS after whatever
                // the tap changed.
                stableSince = System.currentTimeMillis()
            }
            lastTexts = texts
            Thread.sleep(100)
        }
        // A leftover label means no matching view appeared before the run ended.
        taps.firstOrNull()?.let { println("== nothing to tap: $it") }
        if (stack.isEmpty()) {
            println("== the app has closed")
            return
        }
        println("== ${top.javaClass.simpleName}")
        print(texts())
        // Reads the external files collection of the MediaStore installed at start, one line per
        // row with its path and size.
        app.contentResolver.query(MediaStore.Files.getContentUri("external"), null, null, null, null)?.use {
            while (it.moveToNext()) {
                println("== media store: ${it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))}, " +
                    "${it.getLong(it.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))} bytes")
            }
        }
        val file = File(System.getProperty("screen", "target/screen.png"))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen written to $file")
    }

    /**
     * With -Dtap=<label>,<label>... the run taps, each time the screen has settled, the view whose
     * content description or text is the label, in the topmost window first (a menu row is picked
     * from its list); "back" presses Back; "=<text>" types the text into the focused text field of
     * the topmost window that has one, or else into its first empty one; "#<id>" taps the view of that
     * layout id, and "#<id>=<text>" puts the text in place of that field's text; "*<n>" sets n stars
     * on the topmost rating bar with a finger's touch. False when there is none.
     */
    private fun tap(label: String): Boolean {
        // windows lists the activity's own window first, so last is the topmost dialog or popup.
        val window = windows().last()
        if (label == "back") {
            println("== pressed back")
            // Down then up, as a real key press, so handlers that act on key up fire too.
            window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            return true
        }
        // Depth-first, returning the first shown view that matches. isShown also checks ancestors,
        // so nothing inside a hidden group is returned.
        fun find(view: View, match: (View) -> Boolean): View? = when {
            view.isShown && match(view) -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
            else -> null
        }
        if (label.startsWith("=")) {
            // Windows are searched from the top down. In each one, the focused EditText wins over
            // the first empty one.
            val field = windows().asReversed().firstNotNullOfOrNull { root ->
                root.findFocus() as? EditText ?: find(root) { it is EditText && it.text.isEmpty() } as? EditText
            }
            // append keeps any existing text, so "=12" typed into a field holding 3 gives 312.
            field?.append(label.drop(1))?.also { println("== typed ${label.drop(1)}") }
            return field != null
        }
        if (label.startsWith("*")) {
            val bar = windows().asReversed().firstNotNullOfOrNull { find(it) { v -> v is RatingBar } } as? RatingBar
                ?: return false
            // lifted at the right edge of the n-th star, as a finger that picks it
            val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * label.drop(1).toFloat() / bar.numStars
            // Down and up at the same point at mid-height, so the bar sees a tap rather than a
            // drag.
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
                .forEach { bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, bar.height / 2f, 0)) }
            println("== set ${label.drop(1)} stars")
            return true
        }
        // For "#name=text" only the part before = is looked up. An unknown name gives 0, which
        // falls back to matching the whole label as a description or text.
        val id = if (label.startsWith("#")) top.resources.getIdentifier(label.drop(1).substringBefore('='), "id", top.packageName) else 0
        val target = windows().asReversed().firstNotNullOfOrNull { root ->
            if (id != 0) return@firstNotNullOfOrNull find(root) { it.id == id }
            // In each window a content description match is tried before a visible text match.
            find(root) { it.contentDescription?.toString() == label }
                ?: find(root) { it is TextView && it.text.toString() == label }
        }
        if (label.startsWith("#") && label.contains('=')) {
            val field = target as? EditText
            // setText replaces the whole text, unlike the append of "=<text>".
            field?.setText(label.substringAfter('='))?.also { println("== typed ${label.substringAfter('=')} in place") }
            return field != null
        }
        var clickable = target
        // Climbs to the nearest clickable ancestor, since a label is often a TextView inside a
        // clickable row or button.
        while (clickable != null && !clickable.isClickable) clickable = clickable.parent as? View
        if (clickable == null) return false
        println("== tapped $label")
        // When the climb ends at an AdapterView, the item click goes to the row holding the
        // target, at the position the list reports for it.
        if (clickable is AdapterView<*>) {
            val position = clickable.getPositionForView(target)
            clickable.performItemClick(target, position, clickable.getItemIdAtPosition(position))
        } else {
            clickable.performClick()
        }
        return true
    }

    /**
     * Compared by identity, so a request that is returned again on later passes is answered only
     * once.
     */
    private var answered: Any? = null

    /** Answers the app's permission requests as a user who allows them. */
    private fun allowPermissions() {
        val request = shadowOf(top).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        // Granted on the application first, so permission checks agree with the result delivered
        // next.
        shadowOf(top.application).grantPermissions(*request.requestedPermissions)
        println("== allowed ${request.requestedPermissions.joinToString()}")
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** The activities started, the top one last. */
    private val stack = mutableListOf<ActivityController<out Activity>>()

    /**
     * Throws when the stack is empty, which is why the loop breaks before any helper runs on an
     * empty stack.
     */
    private val top: Activity
        get() = stack.last().get()

    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // The previous top is paused and stopped before the new one is set up, as when one
        // activity covers another.
        stack.lastOrNull()?.pause()?.stop()
        stack.add(Robolectric.buildActivity(type, intent).setup())
        // Every launched activity is offered to playTheSite; only the two login screens act on it.
        if (login) playTheSite(top)
    }

    /** With -Dlogin=true the run logs in when the app asks: it taps the login dialog's button. */
    private val login = System.getProperty("login") == "true"

    private fun tapLogIn() {
        // button1 is the positive button of a platform AlertDialog. Only a shown one whose text
        // equals the login string is clicked.
        windows().mapNotNull { it.findViewById<Button>(android.R.id.button1) }
            .firstOrNull { it.isShown && it.text == top.getString(R.string.login) }
            ?.let { println("== tapped ${it.text}"); it.performClick() }
    }

    /**
     * A web view loads no page here, so the run does what the site does once the user has logged
     * in: it sets the session cookies for the host and finishes loading the page.
     */
    private fun playTheSite(activity: Activity) {
        // The session parts are random UUIDs, so each run is a new login. The Instagram user id
        // comes from InstagramServices.userId for USER.
        val (host, cookies) = when (activity) {
            is LoginInstagramWebViewActivity -> "https://www.instagram.com" to
                listOf("sessionid=${UUID.randomUUID()}", "ds_user_id=${InstagramServices.userId(USER)}")
            is LoginFacebookWebViewActivity -> "https://www.facebook.com" to
                listOf("c_user=100042", "xs=${UUID.randomUUID()}")
            else -> return
        }
        // Both cookies are set before onPageFinished, so checkSession finds both session names in
        // one pass.
        cookies.forEach { CookieManager.getInstance().setCookie(host, it) }
        val web = activity.findViewById<WebView>(R.id.webview)
        println("== logged in at $host")
        // The activity's own WebViewClient is called directly, in place of the page load the web
        // view does not perform here.
        web.webViewClient.onPageFinished(web, web.url ?: host)
    }

    /** Hands the result of an activity started for one back to the activity that started it. */
    private fun returnResult(finished: Activity, caller: Activity) {
        // Only a pending start-for-result aimed at the finished activity's component is answered;
        // any other is left in place.
        val started = shadowOf(caller).peekNextStartedActivityForResult() ?: return
        if (started.intent.component != finished.componentName) return
        // Reading this property removes the entry just peeked, so the same request is not answered
        // twice.
        shadowOf(caller).nextStartedActivityForResult
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
    }

    /** Taps a full-screen ad away, as the user would, so the screen behind it can settle. */
    private fun closeFullScreenAd() {
        val decor = top.window.decorView
        // A full-screen ad is any other window the size of the decor whose only text is Ad.
        windows().filter { it !== decor && it.width == decor.width && it.height == decor.height }
            .filter { texts(it).trim() == "Ad" }
            .forEach { window ->
                println("== closed a full-screen ad")
                // The click goes to the Ad label itself, found depth-first by adView.
                adView(window)?.performClick()
            }
    }

    private fun adView(view: View): View? = when {
        view is TextView && view.text == "Ad" -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { adView(view.getChildAt(it)) }
        else -> null
    }

    /** The shown windows of the top activity: its own, then its dialogs and the popups (menus) over them. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { global ->
        global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it.isShown }
            .fold(listOf<View>()) { shown, root ->
                val token = (root.layoutParams as WindowManager.LayoutParams).token
                // Folded in the order WindowManagerGlobal lists its roots. A root is kept if its
                // token is the activity's window token, or the window token of a root kept before
                // it, so a popup over a dialog is only kept after its dialog.
                if (token === top.window.attributes.token || shown.any { it.windowToken === token }) shown + root else shown
            }
    }

    private fun texts(vararg roots: View): String = buildString {
        fun walk(view: View) {
            if (!view.isShown) return
            // Each shown, non-blank TextView gives one trimmed line in depth-first order,
            // including buttons and text fields.
            if (view is TextView && view.text.isNotBlank()) appendLine(view.text.toString().trim())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        (if (roots.isEmpty()) windows() else roots.toList()).forEach { walk(it) }
    }

    /** The top activity's window, then each window above it (dialogs) centred, over a dimmed screen. */
    private fun screenshot(): Bitmap {
        val decor = top.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        windows().filter { it !== decor && it.width > 0 }.forEach { window ->
            canvas.drawColor(Color.argb(96, 0, 0, 0))
            canvas.save()
            // Centred by size alone, ignoring the window's own gravity and offsets. On the 720 by
            // 1280 decor, a 600 by 400 window is drawn at (60, 440).
            canvas.translate((decor.width - window.width) / 2f, (decor.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    private companion object {
        /**
         * TIMEOUT_MS bounds the wait for each tap and for the end; SETTLED_MS is how long the text
         * must stay unchanged.
         */
        const val TIMEOUT_MS = 30_000L
        const val SETTLED_MS = 3_000L
        const val USER = "alice"
    }
}
