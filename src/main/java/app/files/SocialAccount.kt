/*
 * Reads and clears the stored Instagram and Facebook login state in the top-level prefs; Java sees
 * these functions as SocialAccountKt. Usernames sit under fixed keys and cookies under a key
 * prefix plus the username. Clearing therefore needs the same username that was used when the data
 * was saved.
 */
@file:JvmName("SocialAccountKt")

package app.files

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Must be assigned before any function here runs, or UninitializedPropertyAccessException is
 * thrown.
 */
lateinit var prefs: SharedPreferences

/**
 * One fixed key holds the username, so only one account per platform can be stored at a time.
 */
val INSTAGRAM_ACCOUNT_USERNAME = "insta_account_username"
/**
 * The cookie keys are prefixes: the full key is the prefix followed by the username.
 */
val INSTAGRAM_ACCOUNT_COOKIE = "insta_account_cookie_"
val FACEBOOK_ACCOUNT_USERNAME = "facebook_account_username"
val FACEBOOK_ACCOUNT_COOKIE = "facebook_account_cookie_"

/**
 * All three entries are removed in one edit, which is applied asynchronously.
 */
fun clearInstaAccount(username: String) {
    prefs.edit {
        remove(INSTAGRAM_ACCOUNT_USERNAME)
        remove(INSTAGRAM_ACCOUNT_COOKIE + username)
        // A third per-user Instagram entry, keyed "instagram_account_" plus the username.
        remove("instagram_account_" + username)
    }
}

/**
 * Facebook has no third per-user entry to remove.
 */
fun clearFacebookAccount(username: String) {
    prefs.edit {
        remove(FACEBOOK_ACCOUNT_USERNAME)
        remove(FACEBOOK_ACCOUNT_COOKIE + username)
    }
}

/**
 * Returns null when no account has been stored.
 */
fun getInstaUsername(): String? {
    return getStringPref(INSTAGRAM_ACCOUNT_USERNAME, null)
}
/**
 * Returns null when no Facebook account has been stored.
 */
fun getFacebookUsername(): String? {
    return getStringPref(FACEBOOK_ACCOUNT_USERNAME, null);
}
private fun getStringPref(prefKey: String, defaultVal: String?): String? {
    return prefs.getString(prefKey, defaultVal)
}
