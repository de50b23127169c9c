/*
 * Binds a layout whose root is a SwipeRefreshLayout that holds a web view, a progress bar and a
 * URL text view. inflate looks up the progress bar, the URL text and the web view in that order.
 * It returns a binding once all three exist, and otherwise throws a NullPointerException naming
 * the first ID that was not found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import videodownloader.pinterest.video.download.pinterestdownloader.R;

/**
 * View binding for {@code activity_login_instagram_web_view.xml}
 */
public final class InstagramWebViewBinding {

    public final SwipeRefreshLayout root;

    public final ProgressBar progressBar;

    /**
     * Set by inflate to the same object as root, so either field can be used for refresh calls.
     */
    public final SwipeRefreshLayout swipeRefresh;

    public final TextView urlText;

    public final WebView webView;

    public InstagramWebViewBinding(SwipeRefreshLayout root,
            ProgressBar progressBar, SwipeRefreshLayout swipeRefresh,
            TextView urlText, WebView webView) {
        this.root = root;

        this.progressBar = progressBar;

        this.swipeRefresh = swipeRefresh;

        this.urlText = urlText;

        this.webView = webView;
    }

    public static InstagramWebViewBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the root's layout_ attributes get no parent LayoutParams
        // here; the caller decides how the view is attached.
        View view = inflater.inflate(R.layout.activity_login_instagram_web_view, null, false);
        int id;
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        if (progressBar != null) {
            // The root itself is the refresh layout, so no lookup is needed. The cast runs only
            // after the progress bar is found and throws ClassCastException if the root is of
            // another type.
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view;
            TextView urlText = view.findViewById(R.id.textViewUrl);
            if (urlText != null) {
                WebView webview = view.findViewById(R.id.webview);
                if (webview != null) {
                    // The same SwipeRefreshLayout is passed twice, once as root and once as
                    // swipeRefresh.
                    return new InstagramWebViewBinding(swipeRefreshLayout, progressBar,
                            swipeRefreshLayout, urlText, webview);
                }
                // Reached when the progress bar and URL text exist but the web view does not.
                id = R.id.webview;
            }
            else {
                id = R.id.textViewUrl;
            }
        }
        else {
            id = R.id.progressBar;
        }
        // The resource name has the form package:id/entry; for a missing web view it ends in
        // id/webview.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
