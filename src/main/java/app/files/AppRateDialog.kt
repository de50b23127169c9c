/*
 * Decides when to show a star-rating dialog and keeps its state in default shared preferences: the
 * last show time and the last star value. showIfEligible reads both to work out a waiting period.
 * It then shows a dialog whose rating bar stores the stars and closes it, and stamps the current
 * time. saveRateType writes a separate type string under its own key.
 */
package app.files

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import java.util.Date
import java.util.concurrent.TimeUnit
import videodownloader.pinterest.video.download.pinterestdownloader.databinding.DialogApprateBinding

/**
 * Cached for the process. The first context passed in decides which preferences are used, and
 * later contexts are ignored.
 */
private var appRatePrefs: SharedPreferences? = null

fun getPrefsInstance(context: Context) : SharedPreferences{
    if (appRatePrefs == null){
        appRatePrefs = PreferenceManager.getDefaultSharedPreferences(context)
    }
    return appRatePrefs!!
}

/**
 * Shows the rating dialog when enough whole days have passed since the last showing. Returns true
 * only when it was shown.
 */
fun showIfEligible(activity: Activity): Boolean {
    val applicationContext = activity.applicationContext
    val lastShowDate = getLastShowDate(applicationContext)
    // With no saved date, the dialog is always eligible.
    val showablePeriodDays = if (lastShowDate != null) {
        val past = lastShowDate.daysFromNow
        val minMaintainDays = 2
        val rating = getPrefsInstance(applicationContext).getLastShowedStarsValue()
        // A low previous rating pushes the next prompt further out
        val days = if (rating in 1..4) {
             // Stars 1 to 4 add five minus the stars, so 2 stars give 2 + 3 = 5 days and the
             // dialog needs 6 whole days; 0 (never rated) or 5 keeps 2 days.
             minMaintainDays + (5 - rating)
        } else {
            minMaintainDays
        }
        // past is in truncated whole days and must be strictly greater than the limit.
        past > days
    } else {
        true
    }
    if (!showablePeriodDays) return false

    // Building the dialog
    lateinit var dialog: AlertDialog
    // The cast throws ClassCastException unless the activity is an AppCompatActivity.
    val builder = AlertDialog.Builder(activity as AppCompatActivity)
    // Inflated with the activity's own inflater, so the layout is built with the activity's
    // context.
    val binding = DialogApprateBinding.inflate(activity.layoutInflater)
    builder.setView(binding.root)

    // The listeners read dialog only when clicked, which is after create() has assigned it.
    binding.imageViewCloseDialog.setOnClickListener {
        dialog.dismiss()
    }
    // Every star change stores the rating truncated, so 3.5 becomes 3, and closes the dialog.
    binding.appCompatRatingBar.setOnRatingBarChangeListener { _, rating, _ ->
        getPrefsInstance(activity.applicationContext).edit {
            putInt(starsValueSharedPrefsKey, rating.toInt())
        }
        dialog.dismiss()
    }

    dialog = builder.create()

    // The background is cleared at show time, when the window exists, so only the inflated
    // layout's own background is drawn.
    dialog.setOnShowListener { dialogInterface ->
        (dialogInterface as AlertDialog).window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
    dialog.show()

    // The show date is saved every time the dialog appears, whether or not the user rates.
    getPrefsInstance(activity.applicationContext).edit {
        putLongAsDate(Date())
    }
    return true
}

/**
 * Stored under its own key; nothing in showIfEligible reads this value.
 */
fun saveRateType(context: Context, typeStr: String) {
    getPrefsInstance(context).edit {
        putString("last_apprate_type", typeStr)
    }
}

/**
 * These keys live in the default shared preferences. Renaming them loses the stored values.
 */
private val starsValueSharedPrefsKey get() = "last_apprate_stars_value"
/**
 * The date is stored as epoch milliseconds from Date.time under this key.
 */
private val lastShowDatePrefsKey get() = "last_apprate_dialog_showed_date"

/**
 * The default 0 means no rating was stored, and the eligibility check treats it like a rating of
 * 5.
 */
private fun SharedPreferences.getLastShowedStarsValue(): Int {
    return getInt(starsValueSharedPrefsKey, 0)
}

/**
 * A missing key reads as 0 and maps to null, so the first call to showIfEligible always shows the
 * dialog.
 */
fun getLastShowDate(context: Context): Date? {
    return getPrefsInstance(context).getLong(lastShowDatePrefsKey, 0)
        .takeIf { it > 0 }
        ?.let(::Date) // "it" contains the time in millis
}

/**
 * Counts truncated whole days, so 47 hours gives 1. A future date gives a negative value.
 */
private val Date.daysFromNow: Long get() {
    val now = Date()
    val differenceMillis = now.time - this.time
    return TimeUnit.DAYS.convert(differenceMillis, TimeUnit.MILLISECONDS)
}

/**
 * The write half of getLastShowDate, which reads the same key back.
 */
private fun SharedPreferences.Editor.putLongAsDate(date: Date) {
    putLong(lastShowDatePrefsKey, date.time)
}
