/*
 * Click handler that closes a countdown dialog: it cancels the timer, dismisses the dialog held in
 * the shared reference, then shows an interstitial ad on the controller's activity when an ad
 * controller is configured.
 */
package app.ui.dialog;

import android.os.CountDownTimer;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.AppConfig;
import app.ads.AdController;

import kotlin.jvm.internal.Ref;

public final class CountdownDismissClickListener implements View.OnClickListener {
    public final CountDownTimer timer;
    public final Ref.ObjectRef<AlertDialog> dialog;
    public final DownloadDialogController controller;

    public CountdownDismissClickListener(CountDownTimer countDownTimer, Ref.ObjectRef<AlertDialog> dialog, DownloadDialogController downloadDialogController) {
        this.timer = countDownTimer;
        this.dialog = dialog;
        this.controller = downloadDialogController;
    }

    @Override
    public final void onClick(View view) {
        // Cancelling first stops the CountDownTimer's tick and finish callbacks from running after
        // the dialog is gone.
        this.timer.cancel();
        this.dialog.element.dismiss();
        AdController adController = AppConfig.adController;
        if (adController != null) {
            // Remaining parameters take their default values
            adController.showInterstitialAd(this.controller.activity);
        }
    }
}
