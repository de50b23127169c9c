/*
 * Shows the splash layout, runs SplashInitRunnable synchronously on the main thread, and records
 * whether AppConfig.remoteConfig is set. It then starts a plain thread for SplashDelayRunnable,
 * which reads that flag.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.AppConfig
import app.ui.handlers.SplashDelayRunnable
import app.ui.handlers.SplashInitRunnable
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * Loads the bundled config, then SplashDelayRunnable opens MainActivity from a background thread.
 */
class SplashActivity : AppCompatActivity() {
    /** Read by SplashDelayRunnable on its own thread. */
    @Volatile
    @JvmField
    var isAppConfigLoadedFromFirebase = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        SplashInitRunnable(this).run()
        // Set after the init has run and before the thread starts, so the thread sees the result
        // of this check.
        isAppConfigLoadedFromFirebase = AppConfig.remoteConfig != null
        Thread(SplashDelayRunnable(this)).start()
    }
}
