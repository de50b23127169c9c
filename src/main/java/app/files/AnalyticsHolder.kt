package app.files

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The reference stays null until assigned, so every reader must handle null.
 */
class AnalyticsHolder {
    var analytics: FirebaseAnalytics? = null
}
