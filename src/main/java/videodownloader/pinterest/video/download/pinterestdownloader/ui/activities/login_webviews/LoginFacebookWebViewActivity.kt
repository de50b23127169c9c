package videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import app.binding.InstagramWebViewBinding
import app.downloader.model.Site
import app.files.FACEBOOK_ACCOUNT_COOKIE
import app.files.FACEBOOK_ACCOUNT_USERNAME
import app.files.FirebaseAnalyticsLogger
import app.files.prefs
import app.instagram.login.FacebookIgnoreCallback
import app.instagram.login.FacebookRefreshListener

/**
 * Facebook's login page in a web view (the same layout as Instagram's). Once the web view holds
 * the session cookies (c_user, xs) of the Facebook host, the account (c_user) and its cookie are
 * saved and this screen closes with RESULT_OK.
 */
class LoginFacebookWebViewActivity : AppCompatActivity() {
    lateinit var binding: InstagramWebViewBinding
    private var loggedIn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = InstagramWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.swipeRefresh.setOnRefreshListener(FacebookRefreshListener(this))
        // a fresh login: an old session may be the one the source refused
        @Suppress("UNCHECKED_CAST")
        CookieManager.getInstance().removeAllCookies(FacebookIgnoreCallback.INSTANCE as ValueCallback<Boolean>)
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

    /** Saves the account once the session cookies are there, checked after each page. */
    fun checkSession() {
        if (loggedIn) return
        val cookies = CookieManager.getInstance().getCookie(Site.FACEBOOK.webSource.baseUrl) ?: return
        val values = cookies.split(";").map { it.trim() }.filter { it.contains("=") }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val username = values["c_user"]
        if (username.isNullOrEmpty() || values["xs"].isNullOrEmpty()) return
        loggedIn = true
        prefs.edit {
            putString(FACEBOOK_ACCOUNT_USERNAME, username)
            putString(FACEBOOK_ACCOUNT_COOKIE + username, cookies)
        }
        FirebaseAnalyticsLogger.logEvent("facebookLoginSuccess")
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        const val LOGIN_URL = "https://www.facebook.com/login/"
    }
}
