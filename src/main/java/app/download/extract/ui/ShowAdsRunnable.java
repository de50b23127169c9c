/*
 * Refreshes the download list screen and then shows an MREC ad. It notifies the adapter of a full
 * data change, dismisses the download dialog, scrolls the downloading list to the top, and, if the
 * fragment still has an activity and an ad controller is configured, shows the ad inside the
 * content layout.
 */
package app.download.extract.ui;

import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.AppConfig;
import app.ads.AdController;
import app.binding.DualRecyclerBinding;
import app.ui.dialog.DownloadDialogController;

public final class ShowAdsRunnable implements Runnable {
    public final DownloadFragment fragment;

    public ShowAdsRunnable(DownloadFragment downloadFragment) {
        this.fragment = downloadFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        RecyclerView.Adapter<?> adapter = this.fragment.getDownloadAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        DownloadDialogController downloadDialogController = this.fragment.getDownloadDialogController();
        if (downloadDialogController != null) {
            downloadDialogController.dismissDialog();
        }
        DualRecyclerBinding dualRecyclerBinding = this.fragment.binding;
        // binding is used without a null check; LoadItemsRunnable checks it before posting this
        // runnable.
        dualRecyclerBinding.downloadingList.scrollToPosition(0);
        // Returning here skips only the ad; the list refresh above has already run.
        if (this.fragment.getActivity() == null) {
            return;
        }
        AdController adController = AppConfig.adController;
        if (adController != null) {
            FragmentActivity activity = this.fragment.requireActivity();
            RelativeLayout mrecContainer = this.fragment.binding.contentLayout;
            adController.showMrec(activity, mrecContainer);
        }
    }
}
