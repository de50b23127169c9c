/*
 * Keeps a MainActivity reference as a p3.s implementation; no methods are declared in this class.
 */
package app.ui.handlers;

import g.j.p3;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;

public final class MainActivityCallback implements p3.s {
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        this.activity = activity;
    }
}
