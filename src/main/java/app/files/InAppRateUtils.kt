/*
 * Holds the review manager and the optional review info that LaunchReviewLambda reads before it
 * launches a review.
 */
package app.files

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager

class InAppRateUtils(isDebug: Boolean) {
    lateinit var reviewManager: ReviewManager
    var reviewInfo: ReviewInfo? = null

}
