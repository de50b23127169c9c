/*
 * Mutable page URL holder; cookie defaults to empty, extra data to a new JSONObject.
 */
package app.downloader.model

import org.json.JSONObject

data class UrlItem(
    var pageUrl: String,
    var cookie: String = "",
    var extraDataJsonObj: JSONObject = JSONObject()
)
