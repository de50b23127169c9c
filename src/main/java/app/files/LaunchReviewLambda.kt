package app.files

import android.app.Activity
import com.google.android.gms.tasks.TaskExecutors

/**
 * A no-argument function that starts the in-app review flow on the given activity, using the
 * manager and review info held by InAppRateUtils.
 */
class LaunchReviewLambda(
    private val inAppRateUtils: InAppRateUtils,
    private val activity: Activity
) : () -> Unit {

    override fun invoke() {
        // With no review info stored yet, the call does nothing.
        val reviewInfo = inAppRateUtils.reviewInfo ?: return
        val reviewManager = inAppRateUtils.reviewManager
        val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
        // Only failures get a listener, and it runs on the main thread.
        flow.addOnFailureListener(TaskExecutors.MAIN_THREAD, ReviewFailureHandler)
    }
}
