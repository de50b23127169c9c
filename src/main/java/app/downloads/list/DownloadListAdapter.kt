/*
 * Binds each FileEntity of the caller's list to a CardProgressBinding row. Each row gets a status
 * label chosen from the status code, a progress bar and percent, a size footer and a Glide
 * thumbnail. The same status decides whether the pause or the resume icon is shown. Five views get
 * click listener objects that hold the adapter (the menu holds the holder instead), the item and
 * its bind-time position. DownloadListMenuClickListener shows how popup choices reach the host's
 * DownloadActionListener through the adapter's public listener field.
 */
package app.downloads.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.binding.CardProgressBinding
import app.data.entity.FileEntity
import app.downloader.model.DownloadStatus
import app.files.FileUtils
import com.bumptech.glide.Glide
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * The downloading list: one list_item_downloading row per queued FileEntity with its title,
 * status, progress and size, pause / resume / stop icons and a menu. The list is the caller's, so
 * it refills it and notifies this adapter.
 */
class DownloadListAdapter(
    @JvmField val activity: AppCompatActivity,
    private val items: MutableList<FileEntity>,
    @JvmField val listener: DownloadActionListener,
) : RecyclerView.Adapter<DownloadListAdapter.ViewHolder>() {

    /**
     * Each callback receives the entity and the row position it was bound at, not a position
     * looked up at click time.
     */
    interface DownloadActionListener {
        fun onItemClick(fileEntity: FileEntity, position: Int)
        fun onPauseDownload(fileEntity: FileEntity, position: Int)
        fun onResumeDownload(fileEntity: FileEntity, position: Int)
        fun onCancelDownload(fileEntity: FileEntity, position: Int)
        fun onCopyLink(fileEntity: FileEntity, position: Int)
        fun onCopyText(fileEntity: FileEntity, position: Int)
        fun onOpenInTwitter(fileEntity: FileEntity, position: Int)
        fun onDownloadAgain(fileEntity: FileEntity, position: Int)
    }

    /**
     * Keeps the generated binding so onBindViewHolder reaches every view directly; BaseViewHolder
     * gets only the root view.
     */
    inner class ViewHolder(@JvmField val binding: CardProgressBinding) : BaseViewHolder(binding.root)

    /**
     * Counts the caller's list itself; the adapter keeps no copy of it.
     */
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params resolve.
        return ViewHolder(CardProgressBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val binding = holder.binding

        binding.titleText.text = item.title
        binding.subtitleText.setText(
            when (item.status) {
                DownloadStatus.DOWNLOADING.code -> R.string.download_status_downloading
                DownloadStatus.PAUSED.code -> R.string.download_status_paused
                DownloadStatus.FAILED.code -> R.string.download_status_failed
                DownloadStatus.DOWNLOADED.code -> R.string.download_status_downloaded
                DownloadStatus.CANCELLED.code -> R.string.download_status_cancelled
                else -> R.string.download_status_waiting
            }
        )
        // The text treats progress as a percent, so a progress of 42 reads "42%" next to the bar.
        binding.progressBar.progress = item.progress
        binding.detailText.text = "${item.progress}%"
        // size is -1 until the server has told it
        binding.footerText.text = if (item.size > 0)
            // With a known total the footer reads, for example, "1.5 MB / 12.3 MB"; a size of 0 or
            // -1 fails the test and only the downloaded amount is shown.
            FileUtils.formatFileSize(item.downloadedSize) + " / " + FileUtils.formatFileSize(item.size)
        else
            FileUtils.formatFileSize(item.downloadedSize)

        // The load is tied to the application context rather than the activity, and the
        // placeholder shows until the thumbnail arrives.
        Glide.with(activity.applicationContext)
            .load(item.thumbnail)
            .placeholder(R.drawable.ic_thumbnail_placeholder)
            .into(binding.thumbnailImage)

        // Pause is offered while the download runs or waits, resume once it is paused or failed.
        val running = item.status == DownloadStatus.DOWNLOADING.code || item.status == DownloadStatus.WAITING.code
        val stopped = item.status == DownloadStatus.PAUSED.code || item.status == DownloadStatus.FAILED.code
        // Both icons are set on every bind because recycled rows keep the visibility of their
        // previous item; a DOWNLOADED or CANCELLED row shows neither.
        binding.pauseIcon.visibility = if (running) View.VISIBLE else View.GONE
        binding.resumeIcon.visibility = if (stopped) View.VISIBLE else View.GONE

        // Every click handler reports the item and the position captured at bind time.
        binding.root.setOnClickListener(ItemPrimaryListener(this, item, position))
        // Unlike the other four, the menu listener is given the holder rather than the adapter.
        binding.menuIcon.setOnClickListener(ItemMenuListener(holder, item, position))
        binding.pauseIcon.setOnClickListener(ItemSecondaryListener(this, item, position))
        binding.resumeIcon.setOnClickListener(ItemTertiaryListener(this, item, position))
        // The stop icon's visibility is never changed in this method, so it keeps whatever the
        // layout gave it.
        binding.stopIcon.setOnClickListener(ItemActionListener(this, item, position))
    }
}
