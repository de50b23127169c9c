/*
 * Chooses the User-Agent for a request. userAgent() first draws a type weighted by typeShares,
 * then picks any entry from that type's list. Each type key needs a non-empty list in userAgents,
 * or getValue or random() throws.
 */
package app.files

/**
 * The User-Agent headers sent to the sites: a type is picked by its share (percent), then one
 * agent of that type at random.
 */
object UserAgents {
    val typeShares = linkedMapOf("Chrome" to 65.0, "Firefox" to 25.0, "MyCustom" to 10.0)

    val userAgents = mapOf(
        "Chrome" to listOf(
            "Mozilla/5.0 (Linux; Android 13; SM-S908B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        ),
        "Firefox" to listOf(
            "Mozilla/5.0 (Android 13; Mobile; rv:121.0) Gecko/121.0 Firefox/121.0",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0"
        ),
        "MyCustom" to listOf(
            "Mozilla/5.0 (Linux; Android 12; Pixel 6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Mobile Safari/537.36"
        )
    )

    fun userAgent(): String {
        val roll = Math.random() * 100.0
        var shareSum = 0.0
        // The shares are summed in insertion order, which the linked map keeps. A roll of 80
        // passes Chrome (total 65) and stops at Firefox (total 90). A roll above the summed shares
        // finds no type, so the result falls back to MyCustom.
        val type = typeShares.entries.firstOrNull { shareSum += it.value; roll <= shareSum }?.key
        return userAgents.getValue(type ?: "MyCustom").random()
    }
}
