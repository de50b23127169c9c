/*
 * Pull-to-refresh handler for the Instagram login web view screen; each refresh gesture calls
 * setupWebView on the activity it was built with.
 */
package app.instagram.login;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews.LoginInstagramWebViewActivity;

public final class InstagramRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final LoginInstagramWebViewActivity activity;

    public InstagramRefreshListener(LoginInstagramWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        // Nothing else happens on refresh; all the work is in the activity's method.
        this.activity.setupWebView();
    }
}
