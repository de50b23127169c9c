/*
 * Four-second countdown, ticking each second, that labels the watch-ad button with the seconds
 * left, then clicks it itself so its listener runs; nothing happens until start is called.
 */
package app.ui.handlers

import android.app.Activity
import android.os.CountDownTimer
import app.binding.WatchAdDialogBinding
import videodownloader.pinterest.video.download.pinterestdownloader.R

class WatchAdCountdownTimer(
    private val binding: WatchAdDialogBinding,
    private val activity: Activity
) :
    CountDownTimer(4000, 1000) {


    override fun onTick(millisUntilFinished: Long) {
        // Integer division floors, so 3999 ms left shows (3).
        binding.watchAdButton.text =
            activity.getString(R.string.watch_ad_get_it_now) +
                    " (" + millisUntilFinished / 1000 + ")"
    }

    override fun onFinish() {
        binding.watchAdButton.text =
            activity.getString(R.string.watch_ad)
        binding.watchAdButton.performClick()
    }
}
