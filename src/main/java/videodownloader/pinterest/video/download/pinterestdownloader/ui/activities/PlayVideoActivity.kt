/*
 * Sets up the JZVD player from the intent's extras in onCreate and starts playback at once. Back
 * is offered to the player first, and every pause releases all players.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import app.binding.VideoPlayerBinding
import cn.jzvd.Jzvd
import com.bumptech.glide.Glide
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * Plays a link (extra type "url", link in "url") or a downloaded file (type "file", path in
 * "file_path"), titled by "title", with "image_url" as the poster.
 */
class PlayVideoActivity : AppCompatActivity() {
    lateinit var binding: VideoPlayerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_play_video, null, false) as ConstraintLayout
        binding = VideoPlayerBinding(root, root.findViewById(R.id.videoPlayer))
        setContentView(binding.root)

        val title = intent.getStringExtra("title") ?: ""
        // Any type other than "file", including a missing one, reads the "url" extra.
        val source = if (intent.getStringExtra("type") == "file") {
            intent.getStringExtra("file_path")
        } else {
            intent.getStringExtra("url")
        }
        // With no source for the chosen type, the screen closes before the player is set up.
        if (source == null) {
            finish()
            return
        }
        binding.videoPlayer.setUp(source, title)
        val imageUrl = intent.getStringExtra("image_url")
        if (!imageUrl.isNullOrEmpty()) {
            Glide.with(this).load(imageUrl).into(binding.videoPlayer.posterImageView)
        }
        binding.videoPlayer.startVideo()
    }

    override fun onBackPressed() {
        // Jzvd.backPress() returns true when the player used the back press itself, such as
        // leaving full screen. Only otherwise does the activity close.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Releasing on pause stops playback as soon as the screen leaves the foreground. Returning
        // does not restart it, since playback starts only in onCreate.
        Jzvd.releaseAllVideos()
    }
}
