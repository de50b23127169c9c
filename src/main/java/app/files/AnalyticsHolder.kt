package app.files

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Holds the analytics instance once AppConfig.initialize has assigned it.
 */
class AnalyticsHolder {
    lateinit var firebaseAnalytics: FirebaseAnalytics
}
