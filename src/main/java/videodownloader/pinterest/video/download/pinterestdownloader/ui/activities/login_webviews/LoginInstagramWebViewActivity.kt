package videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import app.binding.InstagramWebViewBinding
import app.downloader.model.Site
import app.instagram.login.InstagramIgnoreCallback
import app.instagram.login.InstagramRefreshListener
import app.instagram.login.InstagramUserInfoFetcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Instagram's login page in a web view. Once the web view holds the session cookies (sessionid,
 * ds_user_id) of the Instagram host, InstagramUserInfoFetcher saves the account and closes this
 * screen with the result.
 */
class LoginInstagramWebViewActivity : AppCompatActivity() {
    class Session(val userId: String, val sessionId: String)

    lateinit var binding: InstagramWebViewBinding
    var session: Session? = null
    var cookie: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = InstagramWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.swipeRefresh.setOnRefreshListener(InstagramRefreshListener(this))
        // a fresh login: an old session may be the one the source refused
        @Suppress("UNCHECKED_CAST")
        CookieManager.getInstance().removeAllCookies(InstagramIgnoreCallback.INSTANCE as ValueCallback<Boolean>)
        setupWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView() {
        binding.swipeRefresh.isRefreshing = false
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true)
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                binding.progressBar.visibility = View.VISIBLE
                binding.urlText.text = url
            }

            override fun onPageFinished(view: WebView, url: String) {
                binding.progressBar.visibility = View.GONE
                checkSession()
            }
        }
        binding.webView.loadUrl(LOGIN_URL)
    }

    /** Takes the session from the cookies after each page, once. */
    fun checkSession() {
        if (session != null) return
        val cookies = CookieManager.getInstance().getCookie(Site.INSTAGRAM.webSource.baseUrl) ?: return
        val values = cookies.split(";").map { it.trim() }.filter { it.contains("=") }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val sessionId = values["sessionid"]
        val userId = values["ds_user_id"]
        if (sessionId.isNullOrEmpty() || userId.isNullOrEmpty()) return
        session = Session(userId, sessionId)
        cookie = cookies
        CoroutineScope(Dispatchers.IO).launch {
            InstagramUserInfoFetcher(this@LoginInstagramWebViewActivity)()
        }
    }

    companion object {
        const val LOGIN_URL = "https://www.instagram.com/accounts/login/"
    }
}
