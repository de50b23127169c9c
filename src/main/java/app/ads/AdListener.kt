/*
 * A functional interface, so a lambda can be passed wherever one is expected.
 */
package app.ads

/** Told when the ads of a placement have loaded. */
fun interface AdListener {
    fun onAdLoaded(placementName: String)
}
