/*
 * Click handler for the extract button: it logs an analytics event, copies the search field's text
 * into the fragment's current URL, then starts extraction with argument true.
 */
package app.download.extract.ui;

import android.view.View;

import app.binding.DualRecyclerBinding;
import app.files.AnalyticsHolder;
import app.files.FirebaseAnalyticsLogger;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class ExtractClickListener implements View.OnClickListener {
    public final DownloadFragment fragment;

    public ExtractClickListener(DownloadFragment downloadFragment) {
        this.fragment = downloadFragment;
    }

    @Override
    public final void onClick(View view) {
        AnalyticsHolder logger = FirebaseAnalyticsLogger.firebaseAnalyticWrapper;
        FirebaseAnalytics firebaseAnalytics = logger.firebaseAnalytics;
        // The event is logged with a null parameter bundle, before any extraction work, so it
        // counts clicks even if extraction fails.
        firebaseAnalytics.logEvent("clickExtractDownloadOptions", null);
        DualRecyclerBinding binding = fragment.binding;
        // currentUrl is set first so that the extraction sees the current text. String.valueOf
        // turns a null Editable into "null".
        fragment.setCurrentUrl(String.valueOf(binding.searchInput.getText()));
        fragment.performExtractDownloadUrls(true);
    }
}
