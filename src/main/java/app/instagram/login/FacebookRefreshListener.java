/*
 * Swipe-to-refresh handler for the Facebook login web view screen that runs the activity's
 * setupWebView again on each pull.
 */
package app.instagram.login;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews.LoginFacebookWebViewActivity;

public final class FacebookRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final LoginFacebookWebViewActivity activity;

    public FacebookRefreshListener(LoginFacebookWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        // Each refresh calls setupWebView on the activity given at construction.
        this.activity.setupWebView();
    }
}
