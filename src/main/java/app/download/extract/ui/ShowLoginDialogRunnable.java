/*
 * Runs after extraction and decides between showing the result options and a login prompt. Both
 * Ref holders are read when run executes, not when the runnable is built, so writes made by the
 * creator in between are seen. The prompt uses the Instagram strings unless the selected source
 * equals Facebook's, and both buttons share one LoginOptionClickListener that gets the fragment
 * and the same source holder. With no dialog controller, the result is not shown at all.
 */
package app.download.extract.ui;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.downloader.model.Site;
import app.downloader.model.WebSource;
import app.ui.dialog.DownloadDialogController;

import java.util.Objects;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Ref;

import videodownloader.pinterest.video.download.pinterestdownloader.R;

/**
 * Shows the extract result. When loginRequiredRef is set and the selected source's code is in codes, it
 * first shows a login prompt instead.
 */
public final class ShowLoginDialogRunnable implements Runnable {
    public final Ref.BooleanRef loginRequiredRef;
    public final Ref.ObjectRef<WebSource> selectedAppRef;
    public final DownloadFragment fragment;

    public ShowLoginDialogRunnable(Ref.BooleanRef loginRequiredRef, Ref.ObjectRef<WebSource> selectedAppRef, DownloadFragment downloadFragment) {
        this.loginRequiredRef = loginRequiredRef;
        this.selectedAppRef = selectedAppRef;
        this.fragment = downloadFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.loginRequiredRef.element) {
            // The codes are read from Site on each run; a source whose code equals either one gets
            // the prompt.
            String[] codes = {Site.INSTAGRAM.getWebSource().getCode(), Site.FACEBOOK.getWebSource().getCode()};
            WebSource webSource = this.selectedAppRef.element;
            // Instagram and Facebook need a login before the result can be shown
            if (ArraysKt.contains(codes, webSource == null ? null : webSource.getCode())) {
                // On the prompt path the download dialog is closed and the result options are
                // never shown.
                DownloadDialogController downloadDialogController = this.fragment.getDownloadDialogController();
                if (downloadDialogController != null) {
                    downloadDialogController.dismissDialog();
                }
                String title = this.fragment.getString(R.string.login_instagram);
                String message = this.fragment.getString(R.string.login_instagram_popup_info);
                // This compares the whole WebSource by equals while the check above compares
                // codes, so a source with Facebook's code that is not equal to Site.FACEBOOK's
                // object keeps the Instagram text.
                if (Objects.equals(this.selectedAppRef.element, Site.FACEBOOK.getWebSource())) {
                    title = this.fragment.getString(R.string.login_facebook);
                    message = this.fragment.getString(R.string.login_facebook_popup_info);
                }
                // The cast throws ClassCastException if the host activity is not an
                // AppCompatActivity.
                Activity activity = (AppCompatActivity) this.fragment.requireActivity();
                String positiveText = this.fragment.getString(R.string.login);
                String negativeText = this.fragment.getString(R.string.cancel);
                Context applicationContext = activity.getApplicationContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                LoginOptionClickListener loginOptionClickListener = new LoginOptionClickListener(this.fragment, this.selectedAppRef);
                if (positiveText == null) {
                    positiveText = applicationContext.getString(R.string.yes);
                }
                builder.setPositiveButton(positiveText, loginOptionClickListener);
                if (negativeText == null) {
                    negativeText = applicationContext.getString(R.string.no);
                }
                builder.setNegativeButton(negativeText, loginOptionClickListener);
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
            // Login was required but the source is neither of the two: the options are shown
            // directly, as when no login is needed.
            DownloadDialogController downloadDialogController = this.fragment.getDownloadDialogController();
            if (downloadDialogController == null) {
                return;
            }
            downloadDialogController.showOptions(this.fragment.getExtractResult());
            return;
        }
        // No login required: the extraction result goes straight to the download dialog.
        DownloadDialogController downloadDialogController = this.fragment.getDownloadDialogController();
        if (downloadDialogController == null) {
            return;
        }
        downloadDialogController.showOptions(this.fragment.getExtractResult());
    }
}
