/*
 * merge and reset change items in place, so any other holder of the same list sees their changes.
 */
package app.downloader.model

import org.json.JSONObject

/**
 * What an extractor found on a page: its title, thumbnail and duration (ms, and as text), the
 * download options in items, and whether it succeeded or needs a login. The list given is kept,
 * so an extractor may fill it after construction.
 */
class MediaResult(
    var pageUrl: String,
    var title: String?,
    var thumbnail: String?,
    var durationText: String,
    var duration: Long,
    var extraData: JSONObject?,
    var items: MutableList<MediaItem>,
    var success: Boolean,
    var requiresLogin: Boolean = false
) {
    /**
     * Empty until an extractor sets it.
     */
    var id: String = ""

    /** A short name of the post (e.g. "user_id"), put in front of the file name. */
    var slug: String? = null

    /** The post's own text (e.g. a TikTok caption), where the source gives one. */
    var description: String = ""

    /**
     * Clears what was found, so the result reads as empty until it is filled again.
     */
    fun reset() {
        // Only items and the two flags are touched; title, thumbnail, duration, ids and pageUrl
        // keep their values.
        items.clear()
        success = false
        requiresLogin = false
    }

    /**
     * Adds the options of [other] that this result lacks; with [audioOnly] only its audio options
     * (a TikTok result from another source gets the TikTok extractor's music).
     */
    fun merge(other: MediaResult, audioOnly: Boolean) {
        // Duplicates are judged by URL alone. Example: this result has a and b, and other has b
        // (video), c (audio) and d (video). With audioOnly only c is added; without it, c and d
        // are.
        other.items.filter { item -> (!audioOnly || item.format.isAudio()) && items.none { it.url == item.url } }
            .forEach { items.add(it) }
    }
}
