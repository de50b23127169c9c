/*
 * Shows one intro page with a title, a description and an image, GIF or video chosen by the
 * content type in the fragment arguments. newInstance packs the values into the arguments, and
 * onCreate reads them back. onViewCreated and onResume then load images and GIFs through Glide.
 * For a video, a coroutine on the IO dispatcher downloads the file into the app cache under a name
 * hashed from the URL. It then posts LoadVideoRunnable to the main looper, and the prepared
 * listener and isPrepared decide later whether onResume reopens the video or downloads it again.
 */
package app.intro

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.AppConfig
import app.binding.VideoViewBinding
import app.files.UserAgents
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import videodownloader.pinterest.video.download.pinterestdownloader.R

class CustomAppIntroFragment : Fragment() {

    /**
     * Runs loadVideoFile's work on the IO dispatcher, so the network call and the file copy stay
     * off the main thread.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    lateinit var binding: VideoViewBinding

    var title: String? = null
    var description: String? = null
    var fileUrl: String? = null
    var contentType = "image"
    var drawableResId: Int? = null
    var fallbackUrl: String? = null

    /**
     * Read in onResume: when true, the video view is reopened with resume() instead of calling
     * loadVideoFile again.
     */
    var isPrepared = false
    /**
     * Holds the current download so that loadVideoFile can tell whether one is still running.
     */
    lateinit var loadJob: Job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {

            // The keys here must match the ones newInstance writes.
            title = it.getString("param1")
            description = it.getString("param2")
            fileUrl = it.getString("param3")
            contentType = it.getString("param4", "image")
            // A missing param5 reads as NO_DRAWABLE, which becomes null. newInstance stores param5 only
            // when a resource id is given.
            drawableResId = it.getInt("param5", NO_DRAWABLE).takeIf { it != NO_DRAWABLE }
            fallbackUrl = it.getString("param6")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = VideoViewBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.videoView.suspend()
    }

    override fun onPause() {
        super.onPause()
        if (binding.videoView.isPlaying) {
            binding.videoView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        // For a video that is not yet prepared, this path comes after onViewCreated has already
        // called loadVideoFile, and the job check there stops a second download from starting.
        if (contentType == "video") {
            binding.videoView.stopPlayback()
            // Once prepared, the video reopens from the existing view without downloading again.
            // stopPlayback released the player, so resume() opens it again; the prepared
            // listener then starts it.
            if (isPrepared) {
                binding.contentLayout.visibility = View.VISIBLE
                binding.videoView.resume()
            } else {
                loadVideoFile()
            }
        } else if (contentType == "gif") {
            val request = Glide.with(this)
                .asGif()
                .load(this.fileUrl)

            if (drawableResId != null) {
                request.error(ContextCompat.getDrawable(requireContext(), drawableResId!!))
            }

            request.into(binding.imageView)
        }
    }

    override fun onStop() {
        super.onStop()
        binding.videoView.pause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.videoContainer.background = ContextCompat.getDrawable(requireContext(), R.color.colorPrimary)
        binding.titleText.text = this.title
        binding.descriptionText.text = this.description

        binding.imageView.visibility = View.VISIBLE
        // The content layout starts hidden and is shown again only on the prepared path in
        // onResume.
        binding.contentLayout.visibility = View.INVISIBLE

        if (contentType in arrayOf("image", "gif")) {
            // With no file URL, Glide loads the drawable resource id instead; the error drawable
            // is set only when both are present, so a failed URL falls back to the resource.
            val request = Glide.with(this)
                .asBitmap().load(this.fileUrl ?: drawableResId)

            if (this.fileUrl != null && this.drawableResId != null) {
                request.error(ContextCompat.getDrawable(requireContext(), drawableResId!!))
            }

            request.into(binding.imageView)
        } else if (contentType == "video") {
            binding.videoView.setOnPreparedListener(PlayerPreparedListener(this))

            // The fallback URL, or else the resource, fills the image view as a placeholder while
            // the video downloads.
            if (this.fallbackUrl != null || this.drawableResId != null)
                Glide.with(this)
                    .asDrawable()
                    .load(this.fallbackUrl ?: drawableResId)
                    .into(binding.imageView)

            loadVideoFile()
        } else if (contentType == "text") {
            if (!this.fileUrl.isNullOrEmpty() || drawableResId != null)
                Glide.with(this)
                    .asBitmap().load(this.fileUrl ?: drawableResId)
                    .into(binding.imageView)
        }
    }

    fun loadVideoFile() {

        // A new job is launched only if none exists yet or the last one has finished.
        if (!::loadJob.isInitialized || !loadJob.isActive)  {

            loadJob = scope.launch {

                // Uses the application context, so the cache directory stays reachable even if the
                // activity goes away during the download.
                val context = requireActivity().applicationContext
                val url = fileUrl!!

                // Called on the IO thread; it hands the path to the main looper, and only while
                // the fragment is visible.
                val onReady = { filePath: String ->

                    if (isVisible) {
                        val runnable = LoadVideoRunnable(filePath, this@CustomAppIntroFragment)
                        val handler = Handler(Looper.getMainLooper())
                        handler.post(runnable)
                    }
                }

                // Create an MD5 Hash
                val md5 = MessageDigest.getInstance("MD5").apply {
                    update(url.toByteArray())
                }

                // BigInteger drops leading zero digits, so padStart keeps the name at 32 hex
                // characters: a digest whose first byte is 0x0f prints as 31 digits and gains one
                // leading '0'.
                val fileName = "${BigInteger(1, md5.digest()).toString(16).padStart(32, '0')}.mp4"
                val file = File(context.cacheDir, fileName)

                // Check if the file has been downloaded
                if (!file.exists()) {

                    // These timeouts bound how long the coroutine waits on connecting and on each
                    // read before an IOException ends it.
                    val client = OkHttpClient.Builder()
                        .connectTimeout(8L, TimeUnit.SECONDS)
                        .readTimeout(10L, TimeUnit.SECONDS).build()

                    // Pick a user agent type by its weighted share, then a random agent of that type
                    val roll = Math.random() * 100.0
                    var shareSum = 0.0
                    var agentType: String? = null
                    // Cumulative shares pick the type: with shares of 60 and 40, a roll of 75
                    // passes the first sum of 60 and stops at 100 on the second type.
                    for ((type, share) in UserAgents.typeShares) {
                        shareSum += share
                        if (roll <= shareSum) {
                            agentType = type
                            break
                        }
                    }
                    // When the roll is larger than the total of all shares, no type is chosen and
                    // the "MyCustom" list is used instead.
                    val agents = UserAgents.userAgents[agentType ?: "MyCustom"]!!
                    // Flooring random times size gives an index from 0 to size minus 1.
                    val userAgent = agents[Math.floor(Math.random() * agents.size).toInt()]

                    val request = Request.Builder().header(
                        "User-Agent", userAgent
                    ).header("cache-control", "no-cache").url(url).build()

                    // A network failure is logged and ends the coroutine with no callback, so the
                    // video is not loaded.
                    val response = try {
                        client.newCall(request).execute()
                    } catch (e: IOException) {
                        Timber.d(e)
                        return@launch
                    }

                    // A failed response, or an exception while copying, leaves onReady uncalled.
                    // The exception is only logged. The body goes to a temp file that takes the
                    // cache name only when complete, so a partial download is never reused.
                    if (response.isSuccessful) {

                        // The temp file takes the cache name as a prefix plus a random suffix in
                        // the same directory.
                        val destinationFile = File.createTempFile(fileName, null, context.cacheDir)
                        try {

                            BufferedInputStream(response.body?.byteStream()).use { dataStream ->

                                FileOutputStream(destinationFile, false).use { fileOutputStream ->
                                    val dataBuffer = ByteArray(AppConfig.BUFFER_SIZE)

                                    // read returns -1 at end of stream; each pass writes only the
                                    // size bytes that were actually read.
                                    var size = dataStream.read(dataBuffer)
                                    while (size != -1) {
                                        fileOutputStream.write(dataBuffer, 0, size)
                                        size = dataStream.read(dataBuffer)
                                    }
                                }
                            }

                            destinationFile.renameTo(file)
                            onReady(file.absolutePath)
                        }
                        catch (e: Exception) {
                            destinationFile.delete()
                            Timber.d(e)
                        }
                    }
                    // Closes the response on both the success path and the failure path, releasing
                    // the connection.
                    response.close()
                }
                else onReady(file.absolutePath)
            }
        }
    }

    companion object {

        /**
         * Zero is the default that marks "no drawable", because getInt cannot return null.
         */
        const val NO_DRAWABLE = 0

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         */
        @JvmStatic
        fun newInstance(
            title: String?,
            description: String?,
            fileUrl: String?,
            contentType: String,
            drawableResId: Int?,
            fallbackUrl: String?
        ) = CustomAppIntroFragment().apply {
            arguments = Bundle().apply {
                putString("param1", title)
                putString("param2", description)
                putString("param3", fileUrl)
                putString("param4", contentType)
                // The drawable and the fallback URL are stored only when given, so onCreate reads
                // their absence back as null.
                drawableResId?.let { putInt("param5", it) }
                fallbackUrl?.let { putString("param6", it) }
            }
        }
    }
}
