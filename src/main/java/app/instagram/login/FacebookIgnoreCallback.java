/*
 * Shared ValueCallback that discards whatever value it receives; INSTANCE lets callers reuse one
 * object.
 */
package app.instagram.login;

import android.webkit.ValueCallback;

public final class FacebookIgnoreCallback implements ValueCallback {
    public static final FacebookIgnoreCallback INSTANCE = new FacebookIgnoreCallback();

    @Override
    public final void onReceiveValue(Object obj) {
        // The result is not used
    }
}
