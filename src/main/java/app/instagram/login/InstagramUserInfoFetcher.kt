/*
 * Reads the session from the login activity and, when one exists, requests that user's info from
 * Instagram's mobile API over OkHttp, sending the session cookies. A successful reply is parsed,
 * the username, the raw cookie string and a trimmed account JSON are saved under username-based
 * preference keys, a success event is logged and the activity finishes with RESULT_OK. Any
 * exception along the way logs a failure event and finishes with RESULT_CANCELED, while a
 * non-successful HTTP status leaves the activity open. execute blocks until the reply arrives, so
 * the caller's dispatcher decides which thread waits.
 */
package app.instagram.login

import android.app.Activity
import androidx.core.content.edit
import app.files.FirebaseAnalyticsLogger
import app.files.prefs
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews.LoginInstagramWebViewActivity

// Fetches the logged-in user's profile, stores the account in preferences and closes the login screen.
class InstagramUserInfoFetcher(private val activity: LoginInstagramWebViewActivity) {

    /**
     * Does nothing at all when session is null, so the activity is neither given a result nor
     * finished.
     */
    suspend operator fun invoke() {
        val session = activity.session
        if (session != null) {
            try {
                // For example, userId 123 fills the %s path segment with 123.
                val reqUrl = String.format(
                    "https://i.instagram.com/api/v1/users/%s/info",
                    session.userId
                )
                // A new client is built on each call, with an 8 second connect and 10 second write
                // timeout; the read timeout stays at OkHttp's default.
                val okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(8L, TimeUnit.SECONDS)
                    .writeTimeout(10L, TimeUnit.SECONDS)
                    .build()
                // The Cookie header joins ds_user_id and sessionid from the session with a
                // semicolon.
                val request = Request.Builder()
                    .addHeader(
                        "User-Agent",
                        "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
                    )
                    .addHeader("Referer", "https://instagram.com")
                    .addHeader(
                        "Cookie",
                        "ds_user_id=" + activity.session!!.userId + ";" + "sessionid=" + activity.session!!.sessionId
                    )
                    .url(reqUrl)
                    .build()
                val response = okHttpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    // The body is read in full as text before closing; a missing user object or
                    // any missing field read below throws JSONException, which falls into the
                    // catch.
                    val bodyString = response.body?.string()
                    response.body?.close()
                    val userObject = JSONObject(bodyString).getJSONObject("user")
                    val username = userObject.getString("username")
                    val profilePic = userObject.getString("profile_pic_url")
                    val cookies = activity.cookie
                    // Nothing is stored when the activity has no cookie string, yet the success
                    // event and RESULT_OK below still follow.
                    if (cookies != null) {
                        // Each key is written in its own edit, so if a later getString,
                        // getJSONArray or getJSONObject throws, the username and cookie are
                        // already saved while the instagram_account_ entry is not.
                        prefs.edit { putString("insta_account_username", username) }
                        prefs.edit {
                            putString(
                                "insta_account_cookie_" + username,
                                cookies
                            )
                        }
                        // Keeps a subset of the user fields; for username abc it is stored under
                        // instagram_account_abc, beside the cookies under
                        // insta_account_cookie_abc.
                        val jsonObjectAccount = JSONObject()
                        jsonObjectAccount.put("username", username)
                        jsonObjectAccount.put("pk", userObject.getString("pk"))
                        jsonObjectAccount.put("profile_pic_url", profilePic)
                        jsonObjectAccount.put("is_private", userObject.getBoolean("is_private"))
                        jsonObjectAccount.put("is_verified", userObject.getBoolean("is_verified"))
                        jsonObjectAccount.put("media_count", userObject.getInt("media_count"))
                        jsonObjectAccount.put(
                            "hd_profile_pic_versions",
                            userObject.getJSONArray("hd_profile_pic_versions")
                        )
                        jsonObjectAccount.put(
                            "hd_profile_pic_url_info",
                            userObject.getJSONObject("hd_profile_pic_url_info")
                        )
                        val accountDataString = jsonObjectAccount.toString()
                        prefs.edit {
                            putString(
                                "instagram_account_" + username,
                                accountDataString
                            )
                        }
                    }
                    // Logged for every successful response, whether or not anything was stored.
                    FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                        .logEvent("instagramLoginSuccess", null)
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
                // A non-successful status skips the block above and only closes the response, so
                // the activity stays open with no result set.
                response.close()
            } catch (exception: Exception) {
                // Network failures and JSON parsing errors both end here with the same cancelled
                // result.
                Timber.d(exception)
                FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                    .logEvent("instagramLoginFail", null)
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            }
        }
    }
}
