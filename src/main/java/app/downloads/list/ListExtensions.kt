/*
 * Small extension helpers that inflate a layout into a view group and test strings as Twitter or
 * plain http links.
 */
package app.downloads.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil

/**
 * Inflates layoutRes with this group as the parent of its layout params.
 */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean): View =
    LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

/**
 * A plain substring test, so the host may appear anywhere in the string, a query part included.
 */
fun String.isTwitterUrl(): Boolean = contains("twitter.com")

/**
 * True only for a plain "http://" link (URLUtil.isHttpUrl); https links are not matched.
 */
fun String.isHttpUrl(): Boolean = URLUtil.isHttpUrl(this)
