/*
 * Binds a list of MediaItem download choices to rows of list_item_download_option, one row per
 * item. onCreateViewHolder inflates the row and builds a DownloadOptionBinding by hand, stopping
 * with an exception if any child view is absent. onBindViewHolder then fills that binding from
 * items[position], choosing the preview, play-icon and HD-label states by the item's format,
 * thumbnail and title. Rows whose fileSize is not positive launch a coroutine on the IO scope, and
 * the job last stored is cancelled when the adapter is detached. Clicks are handed to listener
 * objects that capture this adapter, the item and its bind-time position.
 */
package app.downloads.list

import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.DownloadOptionBinding
import app.downloader.model.MediaFormat
import app.downloader.model.MediaItem
import app.downloader.model.MediaKind
import app.files.FileActions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * The activity supplies the theme, colors and drawables used while binding, while every Glide load
 * goes through its application context.
 */
class DownloadOptionsAdapter(
    private val activity: AppCompatActivity,
    private var items: ArrayList<MediaItem>,
    val listener: DownloadOptionListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Host callbacks for a row's two actions; the click listener objects set in onBindViewHolder
     * are given this adapter, whose public listener field exposes them.
     */
    interface DownloadOptionListener {
        fun onItemClick(item: MediaItem, position: Int)
        fun onPlayClick(item: MediaItem, position: Int)
    }

    /**
     * onBindViewHolder casts every holder to this type, which holds because onCreateViewHolder
     * ignores viewType and returns nothing else.
     */
    inner class DownloadOptionViewHolder(val binding: DownloadOptionBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * This scope runs on the IO dispatcher and is not tied to a lifecycle. sizeLookupJob keeps only
     * the most recently launched lookup.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    private var sizeLookupJob: Job? = null

    /**
     * One row per item with no header, footer or ad rows, so adapter positions index items
     * directly.
     */
    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as DownloadOptionViewHolder
        val binding = viewHolder.binding
        // The item is read fresh from items on each bind, so a change made to it before reloadItem
        // shows on the next draw.
        val item = items[position]

        binding.textViewDownloadOptionLabel.text = item.title
        binding.textViewDownloadOptionSize.text = item.sizeText
        // Holders are recycled, so the HD label is hidden again on every bind; otherwise a row for
        // a lower-resolution item could keep the label left by an earlier 1080 row.
        binding.textViewHD.visibility = View.GONE

        // INVISIBLE rather than GONE keeps the size text's space, so the row does not shift; for
        // example fileSize 0 or -1 hides it, while 2048 shows sizeText.
        binding.textViewDownloadOptionSize.visibility = if (item.fileSize <= 0) View.INVISIBLE else View.VISIBLE

        // Plain substring checks on the title: 720 gives HD, and because the 1080 check runs
        // second, a title containing both strings ends up as FULL HD.
        if (item.title.contains("720")) {
            binding.textViewHD.visibility = View.VISIBLE
            binding.textViewHD.text = "HD"
        }

        if (item.title.contains("1080")) {
            binding.textViewHD.visibility = View.VISIBLE
            binding.textViewHD.text = "FULL HD"
        }

        // Every format-dependent view is reset to its default for the same recycling reason; the
        // branches below only turn on what their case needs, and clearing the tint keeps a
        // placeholder tint from staying on a real thumbnail.
        binding.imageViewPlay.visibility = View.GONE
        binding.cardViewPreview.visibility = View.VISIBLE
        binding.imageViewItemPlayIcon.visibility = View.GONE
        binding.imageViewPreview.imageTintList = null

        // The format is mapped back through MediaFormat.fromCode to pick the file-type icon.
        val fileIcon = FileActions.getFileIconRes(MediaFormat.fromCode(item.format.code))
        // The file-type icon is loaded as a bitmap for every row, whatever its thumbnail.
        Glide.with(activity.applicationContext).asBitmap().load(fileIcon).into(binding.imageViewFileType)

        // thumbnail may be null or empty; the branches below check that with isNullOrEmpty before
        // using it, except the image branch.
        val imageUrl = item.thumbnail

        // imageUrl is loaded as the preview for every format except the image default. Image items
        // load thumbnail in the next block instead.
        if (!imageUrl.isNullOrEmpty() && item.format.code !in arrayOf(MediaKind.IMAGE.format.code)) {
            // A failure to start the load is logged at debug level and the rest of the bind still
            // runs.
            try {
                Glide.with(activity.applicationContext).load(imageUrl).into(binding.imageViewPreview)
            } catch (e: Exception) {
                Timber.d(e)
            }
        }

        // Image items preview thumbnail. Video items with no imageUrl show the standalone play
        // button and hide the preview card. Video items with an imageUrl overlay the play icon on
        // the preview. Other formats with no imageUrl get a tinted placeholder for their format.
        if (item.format.code == MediaKind.IMAGE.format.code) {
            try {
                Glide.with(activity.applicationContext).load(item.thumbnail).into(binding.imageViewPreview)
            } catch (e: Exception) {
                Timber.d(e)
            }
        } else if (item.format.code == MediaKind.VIDEO.format.code) {
            // With no thumbnail there is nothing to overlay, so the standalone play button
            // replaces the whole preview card.
            if (imageUrl.isNullOrEmpty()) {
                binding.imageViewPlay.visibility = View.VISIBLE
                binding.cardViewPreview.visibility = View.GONE
            } else {
                binding.imageViewItemPlayIcon.visibility = View.VISIBLE
            }
        } else {
            if (imageUrl.isNullOrEmpty()) {
                val previewImageView = binding.imageViewPreview
                // colorOnWhite is resolved through the current theme and its resourceId is then
                // read as a color resource, so the attribute must refer to a color resource rather
                // than hold a literal color value.
                val typedValue = TypedValue()
                activity.theme.resolveAttribute(R.attr.colorOnWhite, typedValue, true)
                val tintColor = ContextCompat.getColor(activity, typedValue.resourceId)
                // The tint recolors the generic format icon and is cleared again at the top of the
                // next bind of this holder.
                previewImageView.imageTintList = ColorStateList.valueOf(tintColor)

                // getFilePreviewRes maps the format to a drawable resource, which is handed to
                // Glide as an already built Drawable; DiskCacheStrategy.ALL asks Glide to keep
                // both the original and transformed data on disk.
                val defaultIcon = FileActions.getFilePreviewRes(item.format)
                val requestManager = Glide.with(activity.applicationContext)
                val drawable = ContextCompat.getDrawable(activity, defaultIcon)
                requestManager.asDrawable().load(drawable)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(previewImageView)
            }
        }

        if (item.fileSize <= 0) {
            // Each bind of a row whose fileSize is 0 or below launches another job with that row's
            // position, so bringing the same row back into view starts another lookup while
            // fileSize stays non-positive.
            sizeLookupJob = coroutineScope.launch(block = FileSizeLoader(item, this, position))
        }

        // Every click handler reports the item and the position captured at bind time. The download
        // icon and the row start the download (onItemClick); the play icons preview a video
        // (onPlayClick), and the preview does either by the item's format.
        binding.imageViewDownload.setOnClickListener(DownloadItemClickListener(this, item, position))
        binding.root.setOnClickListener(DownloadItemTapListener(this, item, position))
        binding.imageViewPlay.setOnClickListener(DownloadVideoOnlyClickListener(item, this, position))
        binding.imageViewItemPlayIcon.setOnClickListener(DownloadVideoOnlyTapListener(item, this, position))
        binding.imageViewPreview.setOnClickListener(DownloadVideoClickListener(item, this, position))
    }

    /**
     * Redraws one row, e.g. once its size is known.
     */
    fun reloadItem(position: Int) {
        // notifyItemChanged makes RecyclerView call onBindViewHolder again for that position;
        // since the bind re-reads fileSize, a row whose size has become positive shows its size
        // text and launches no further job.
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated against the parent for its layout params but with attachToRoot false, because
        // RecyclerView attaches the view itself.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.list_item_download_option, parent, false)
        // Each required child is looked up in turn; the id of the first missing one is reported.
        var missingId = R.id.cardViewPreview
        val cardViewPreview: MaterialCardView? = view.findViewById(R.id.cardViewPreview)
        if (cardViewPreview != null) {
            missingId = R.id.imageBarrier
            val imageBarrier: Barrier? = view.findViewById(R.id.imageBarrier)
            if (imageBarrier != null) {
                missingId = R.id.imageViewDownload
                val imageViewDownload: AppCompatImageView? = view.findViewById(R.id.imageViewDownload)
                if (imageViewDownload != null) {
                    missingId = R.id.imageViewFileType
                    val imageViewFileType: AppCompatImageView? = view.findViewById(R.id.imageViewFileType)
                    if (imageViewFileType != null) {
                        missingId = R.id.imageViewItemPlayIcon
                        val imageViewItemPlayIcon: AppCompatImageView? = view.findViewById(R.id.imageViewItemPlayIcon)
                        if (imageViewItemPlayIcon != null) {
                            missingId = R.id.imageViewPlay
                            val imageViewPlay: AppCompatImageView? = view.findViewById(R.id.imageViewPlay)
                            if (imageViewPlay != null) {
                                missingId = R.id.imageViewPreview
                                val imageViewPreview: AppCompatImageView? = view.findViewById(R.id.imageViewPreview)
                                if (imageViewPreview != null) {
                                    missingId = R.id.linearLayoutContainerSizeAndHD
                                    val linearLayoutContainerSizeAndHD: LinearLayoutCompat? =
                                        view.findViewById(R.id.linearLayoutContainerSizeAndHD)
                                    if (linearLayoutContainerSizeAndHD != null) {
                                        missingId = R.id.textViewDownloadOptionLabel
                                        val textViewDownloadOptionLabel: AppCompatTextView? =
                                            view.findViewById(R.id.textViewDownloadOptionLabel)
                                        if (textViewDownloadOptionLabel != null) {
                                            missingId = R.id.textViewDownloadOptionSize
                                            val textViewDownloadOptionSize: AppCompatTextView? =
                                                view.findViewById(R.id.textViewDownloadOptionSize)
                                            if (textViewDownloadOptionSize != null) {
                                                missingId = R.id.textViewHD
                                                val textViewHD: AppCompatTextView? = view.findViewById(R.id.textViewHD)
                                                if (textViewHD != null) {
                                                    // The root view is cast to ConstraintLayout, so the
                                                    // layout's root element must be one or a
                                                    // ClassCastException is thrown instead.
                                                    val binding = DownloadOptionBinding(
                                                        view as ConstraintLayout,
                                                        cardViewPreview,
                                                        imageBarrier,
                                                        imageViewDownload,
                                                        imageViewFileType,
                                                        imageViewItemPlayIcon,
                                                        imageViewPlay,
                                                        imageViewPreview,
                                                        linearLayoutContainerSizeAndHD,
                                                        textViewDownloadOptionLabel,
                                                        textViewDownloadOptionSize,
                                                        textViewHD
                                                    )
                                                    return DownloadOptionViewHolder(binding)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; missingId then holds the id of that lookup.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Cancels the job in sizeLookupJob if one was launched, and does nothing when no row ever
        // had a non-positive size; the scope itself is not cancelled, so it can still launch if
        // the adapter is attached again.
        sizeLookupJob?.cancel()
    }
}
