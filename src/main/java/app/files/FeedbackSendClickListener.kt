/*
 * Sends feedback by email when the dialog's positive button is pressed. It builds the message from
 * the typed text plus device, locale, OS and package details, then opens an email app with the
 * configured address and subject. Both buttons log an analytics event. The keyboard is hidden
 * after either one.
 */
package app.files

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.widget.AppCompatEditText
import app.AppConfig
import timber.log.Timber
import java.util.Locale
import videodownloader.pinterest.video.download.pinterestdownloader.R

class FeedbackSendClickListener(
    private val inputView: AppCompatEditText,
    private val activity: Activity
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                val mail = inputView.text.toString()
                // The typed text comes first, then two blank lines, then a separator and the
                // device details.
                val message = StringBuilder().appendLine(mail).appendLine().appendLine()
                try {
                    message.append("===============================\n")
                    // This inner try lets a failure reading the model skip only the model, so the
                    // later fields are still added.
                    try {
                        message.append(Build.MODEL)
                    } catch (e: Exception) {
                    }
                    // Fields are joined by slashes, for example "Pixel/en / English/34 /
                    // 14/…/package".
                    message.append("/${Locale.getDefault().language} / ${Locale.getDefault().displayLanguage}")
                    message.append("/${Build.VERSION.SDK_INT} / ${Build.VERSION.RELEASE}")
                    message.append("/2.017 / 17")
                    message.append("/${activity.packageName}")
                } catch (e: Exception) {
                    Timber.d(e)
                }
                val subject =
                    "FEEDBACK - ${
                        activity.getString(R.string.app_name)
                    }"

                val addressString = AppConfig.feedbackEmail
                val intent =
                    Intent(
                        Intent.ACTION_SENDTO
                    )
                intent.data = Uri.parse("mailto:") // only email apps should handle this
                intent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf(addressString)
                )
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_TEXT, message.toString())
                // If no app can handle the intent, nothing opens and the user is not told, but the
                // send event is still logged.
                if (intent.resolveActivity(activity.packageManager) != null)
                    activity.startActivity(intent)

                FirebaseAnalyticsLogger.logEvent("clickSendFeedbackForm")
            }
            else -> {
                FirebaseAnalyticsLogger.logEvent("clickCancelFeedbackForm")
            }
        }

        // Runs after either branch, so the keyboard is hidden whether the feedback was sent or
        // cancelled.
        hideKeyboard(activity, inputView)
    }
}
