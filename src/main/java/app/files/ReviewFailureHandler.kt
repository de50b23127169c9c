/*
 * A single stateless OnFailureListener for Play tasks that only logs the exception at error level.
 */
package app.files

import com.google.android.gms.tasks.OnFailureListener
import timber.log.Timber

/**
 * Logs a failed in-app review flow; the app goes on as if the flow had finished.
 */
object ReviewFailureHandler : OnFailureListener {
    override fun onFailure(e: Exception) {
        Timber.e(e)
    }
}
