/*
 * Adapts an optional no-argument callback to the media scanner's completion listener, ignoring the
 * path and URI; a null callback does nothing.
 */
package app.files

import android.media.MediaScannerConnection
import android.net.Uri

class MediaScanListener(private val callback: (() -> Unit)?) :
    MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        callback?.invoke()
    }
}
