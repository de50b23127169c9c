/*
 * ValueCallback singleton whose onReceiveValue ignores its argument, so one shared INSTANCE serves
 * every caller.
 */
package app.instagram.login;

import android.webkit.ValueCallback;

public final class InstagramIgnoreCallback implements ValueCallback {
    public static final InstagramIgnoreCallback INSTANCE = new InstagramIgnoreCallback();

    @Override
    public final void onReceiveValue(Object obj) {
        // The result is not used
    }
}
