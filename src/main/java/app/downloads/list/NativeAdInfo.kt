/*
 * Pairs a list position with an ad size given as text.
 */
package app.downloads.list

data class NativeAdInfo(val position: Int, val adSize: String)
