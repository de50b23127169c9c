/*
 * Immutable pair of a code and base URL; equality compares both.
 */
package app.downloader.model

data class WebSource(val code: String, val baseUrl: String)
