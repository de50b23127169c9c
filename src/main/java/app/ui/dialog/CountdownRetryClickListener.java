/*
 * Click handler that stops the countdown and offers a rewarded ad; it does not dismiss the dialog
 * itself but hands it, with the controller, to RewardedAdCallback.
 */
package app.ui.dialog;

import android.os.CountDownTimer;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.AppConfig;
import app.ads.AdController;

import kotlin.jvm.internal.Ref;

public final class CountdownRetryClickListener implements View.OnClickListener {
    public final CountDownTimer timer;
    public final DownloadDialogController controller;
    public final Ref.ObjectRef<AlertDialog> dialog;

    public CountdownRetryClickListener(CountDownTimer countDownTimer, DownloadDialogController downloadDialogController, Ref.ObjectRef<AlertDialog> dialog) {
        this.timer = countDownTimer;
        this.controller = downloadDialogController;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.timer.cancel();
        AdController adController = AppConfig.adController;
        // With no ad controller configured, the timer is still cancelled and the dialog stays open
        // with nothing else happening.
        if (adController != null) {
            adController.showRewardedAd(this.controller.activity, new RewardedAdCallback(this.dialog, this.controller));
        }
    }
}
