package app.download.extract.ui;

import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.AppConfig;
import app.ads.AdController;
import app.binding.DualRecyclerBinding;
import app.ui.dialog.DownloadDialogController;

/**
 * Posted from LoadItemsRunnable after the item list is reloaded.
 */
public final class ShowAdsRunnable implements Runnable {
    public final DownloadFragment fragment;

    public ShowAdsRunnable(DownloadFragment downloadFragment) {
        this.fragment = downloadFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        RecyclerView.e_2 adapter = this.fragment.downloadAdapter;
        if (adapter != null) {
            adapter.a_4.b();
        }
        DownloadDialogController downloadDialogController = this.fragment.downloadDialogController;
        if (downloadDialogController != null) {
            downloadDialogController.hideDialog();
        }
        // binding is used without a null check. LoadItemsRunnable checked it only when posting,
        // 100 ms earlier.
        DualRecyclerBinding dualRecyclerBinding = this.fragment.binding;
        dualRecyclerBinding.secondaryListView.j0(0);
        // The ad needs an activity, so a detached fragment stops here after the adapter and dialog
        // steps have run.
        if (this.fragment.getActivity() == null) {
            return;
        }
        AdController adController = AppConfig.adController;
        if (adController != null) {
            FragmentActivity activity = this.fragment.requireActivity();
            DualRecyclerBinding dualRecyclerBinding2 = this.fragment.binding;
            RelativeLayout mrecContainer = dualRecyclerBinding2.mrecContainer;
            // Remaining parameters take their default values (mask 28)
            AdController.showMrec(adController, activity, mrecContainer, null, null, 0, 28);
        }
    }
}
