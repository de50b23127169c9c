/*
 * Click handler that opens the store page for the package named in appInfo's "package_name" field.
 * It tries a market: URI first and, if that start throws, the Play Store web URL. A missing or
 * non-string field makes getString throw JSONException, which escapes onClick unchecked through
 * sneakyThrow.
 */
package app.download.extract.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpenStoreClickListener implements View.OnClickListener {
    public final DownloadFragment fragment;
    public final JSONObject appInfo;

    public OpenStoreClickListener(DownloadFragment downloadFragment, JSONObject appInfo) {
        this.fragment = downloadFragment;
        this.appInfo = appInfo;
    }

    @Override
    public final void onClick(View view) {
        try {
            Activity activity = this.fragment.requireActivity();
            String appPackageName = this.appInfo.getString("package_name");
            try {
                // Only this first start is guarded; an exception from the web fallback is not
                // caught here.
                activity.startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("market://details?id=" + appPackageName)));
            } catch (Exception e) {
                // No store app installed: fall back to the web page
                activity.startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } catch (JSONException e) {
            // The throw keyword is only there for the compiler; sneakyThrow itself throws, so
            // nothing is returned.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged and no wrapping RuntimeException is ever created.
        throw (T) thrown;
    }
}
