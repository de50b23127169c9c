/*
 * Forwards named analytics events, with or without a parameter bundle, to the analytics instance
 * inside a holder.
 */
package app.files

import android.os.Bundle

object FirebaseAnalyticsLogger {
    /**
     * This must be assigned before any event is logged, or access throws.
     */
    lateinit var firebaseAnalyticWrapper: AnalyticsHolder

    fun logEvent(event: String) {
        firebaseAnalyticWrapper.firebaseAnalytics.logEvent(event, null)
    }

    fun logEventWithParams(event: String, params: Bundle) {
        firebaseAnalyticWrapper.firebaseAnalytics.logEvent(event, params)
    }
}
