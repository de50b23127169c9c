/*
 * Binds downloaded-file entities to RecyclerView rows and mixes in native ad rows at the positions
 * recorded in nativeAdSlots. insertNativeAds rebuilds both the slot list and the placeholder
 * entities in a backing list. getItemViewType reports an ad row only for a position held in
 * nativeAdSlots, so slots and list contents match only after that method has updated both.
 * onCreateViewHolder inflates a layout for each view type. onBindViewHolder fills file rows with
 * text, a type icon and a thumbnail chosen by storage mode, OS version and source. Row taps, the
 * delete icon and popup-menu choices go through helper listeners to OnItemActionListener.
 */
package app.downloads.list

import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ads.AdProvider
import app.AppConfig
import app.binding.ListItemDownloadedBinding
import app.data.entity.FileEntity
import app.downloader.model.DownloadStatus
import app.downloader.model.MediaFormat
import app.downloader.model.MediaKind
import app.downloader.model.MediaStoreInfos
import app.files.FileActions
import app.files.FileUtils
import app.files.getContentUriWithId
import app.files.getMediaInfoByUri
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import timber.log.Timber
import java.util.Date
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * items is read by position in onBindViewHolder. listener receives every row action, including
 * those from PopupMenuItemClickListener, which reaches it through this adapter.
 */
class DownloadedItemAdapter(
    val activity: AppCompatActivity,
    val items: List<FileEntity>,
    val listener: DownloadedItemAdapter.OnItemActionListener,
) :
    RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Positions are adapter positions after placeholders are inserted, not indices in the original
     * file list; adSize is passed to AppConfig.showNativeAd.
     */
    val nativeAdSlots = arrayListOf<NativeAdInfo>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Builds a new position list on every call. A row is an ad row whenever a slot matches its
        // position, whatever entity sits at that index.
        return if (position in nativeAdSlots.map { it.position }) {
            ItemViewType.NATIVE_AD.value
        } else {
            ItemViewType.NORMAL.value
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (getItemViewType(position) == ItemViewType.NATIVE_AD.value) {
            // The root of list_item_native_ad is cast to RelativeLayout here. Clearing it first
            // keeps a recycled row from stacking a new ad on top of the previous one.
            val relativeLayout = holder.itemView as RelativeLayout
            relativeLayout.removeAllViews()
            // Falls back to "small" if no slot matches, though the view type check above means a
            // slot exists for this position.
            val adSize = nativeAdSlots.firstOrNull { it.position == position }?.let { it.adSize }
                ?: "small"
            AppConfig.showNativeAd(activity, (holder.itemView as ViewGroup), adSize)
        } else {
            val item = items[position]
            val binding = (holder as DownloadedItemHolder).binding

            // The info icon is hidden on every bind, so its click listener below only matters if
            // something else makes it visible.
            binding.imageViewShowInfo.visibility = View.INVISIBLE
            binding.textViewTitle.text = item.title
            binding.textViewFileSize.text = FileUtils.formatFileSize(item.size)
            binding.textViewDuration.text = FileUtils.formatDuration(item.duration)

            val videoFormat = MediaKind.VIDEO.format.code
            val audioFormat = MediaKind.AUDIO.format.code

            // Duration shows only for video or audio entries with a positive duration. For
            // example, an image entry or a video with duration 0 gets GONE and takes no space.
            binding.textViewDuration.visibility =
                if (item.mediaType in listOf(videoFormat, audioFormat)
                    && item.duration > 0
                )
                    View.VISIBLE
                else
                    View.GONE

            if (item.mediaType == videoFormat) {
                binding.imageViewPlay.visibility = View.VISIBLE
            } else {
                binding.imageViewPlay.visibility = View.GONE
            }

            // Clears a tint left by the remote-preview branch below when this view holder was last
            // bound to another entry.
            binding.imageViewItemImage.imageTintList = null

            // Stays true when none of the branches below loaded an image. In that case
            // thumbnail is loaded as the fallback.
            var setFileThumb: Boolean
            // Starts as the file-type icon resource; the remote-preview branch later reassigns it
            // to a preview resource.
            var imagePreview: Int = FileActions.getFileIconRes(MediaFormat.fromCode(item.mediaType))

            // The type icon is loaded on every bind, independent of which thumbnail path runs
            // below.
            Glide.with(activity.applicationContext)
                .asBitmap().load(imagePreview)
                .into(binding.imageViewFileType)

            val resources = activity.resources
            // get the thumbnail size from dimens
            val w = resources.getDimension(R.dimen.thumbnailSize96).toInt()
            // A square size taken from the dimension resource, used only by loadThumbnail.
            val thumbnailSize = Size(w, w)

            var mediaInfo: MediaStoreInfos? = null
            setFileThumb = true
            var contentUri: Uri? = null
            // A content URI and MediaStore info are resolved only with scoped storage off,
            // sourceType 0 and a positive mediaStoreId. Otherwise both stay null, and mediaInfo is
            // non-null only when contentUri is too.
            if (!FileUtils.isScopedStorageEnabled()) {
                if (item.sourceType == 0) {
                    if (item.mediaStoreId > 0) {
                        contentUri = getContentUriWithId(item.mediaType, item.mediaStoreId)
                        mediaInfo = if (contentUri == null)
                            null
                        else
                            getMediaInfoByUri(activity.applicationContext, contentUri)
                    }
                }
            }

            // Clearing thumbnail for TikTok links lets the local thumbnail branches below run.
            // This changes the entity itself.
            try {
                // The scheme is checked before the host text, so a local path never has its
                // thumbnail cleared even if it contains that text.
                if (
                    (URLUtil.isHttpUrl(item.url) || URLUtil.isHttpsUrl(item.url))
                    && item.url.contains("tiktok.com")
                ) {
                    item.thumbnail = ""
                }
            } catch (e: Exception) {
            }

            // For entries where hasMediaStoreThumb() holds, a locally made thumbnail is tried only
            // when no thumbnail URL is stored. Otherwise setFileThumb stays true and the stored
            // thumbnail loads below.
            if (item.hasMediaStoreThumb()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // mediaInfo != null implies contentUri was set above, which makes the !! on
                    // the next call hold.
                    if (item.thumbnail.isNullOrEmpty() && mediaInfo != null) {
                        try {
                            // ContentResolver.loadThumbnail runs synchronously inside this bind
                            // call and throws IOException when no thumbnail can be produced. The
                            // catch then leaves setFileThumb true.
                            val thumbnail = activity.contentResolver
                                .loadThumbnail(contentUri!!, thumbnailSize, null)
                            Glide.with(activity.applicationContext)
                                .asBitmap().load(thumbnail)
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                .placeholder(R.drawable.ic_thumbnail_placeholder)
                                .into(binding.imageViewItemImage)

                            // Set only if the load call returned without throwing. Otherwise
                            // thumbnail is used below.
                            setFileThumb = false
                        } catch (e: Exception) {
                            Timber.d(e)
                        }

                    }
                } else {
                    // Before Q there is no loadThumbnail, so Glide decodes a frame straight from
                    // the file path.
                    if (item.thumbnail.isNullOrEmpty()) {
                        try {
                            Glide.with(activity.applicationContext).asBitmap()
                                .load(item.filePath)
                                .placeholder(R.drawable.ic_thumbnail_placeholder)
                                .into(binding.imageViewItemImage)
                            setFileThumb = false
                        } catch (e: Exception) {
                            Timber.d(e)
                        }
                    }
                }
            } else {
                // Entries without a MediaStore thumbnail always get an image here. Local files
                // load by path before Q, and on Q+ by content URI for sourceType 0. Remote entries
                // get a tinted preview resource.
                if (item.isLocalFile()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        Glide.with(activity.applicationContext)
                            .asBitmap().load(item.filePath)
                            .into(binding.imageViewItemImage)
                    else {
                        if (item.sourceType == 0)
                            Glide.with(activity.applicationContext).asBitmap()
                                .load(contentUri).into(binding.imageViewItemImage)
                        else
                            Glide.with(activity.applicationContext).asBitmap()
                                .load(item.filePath).into(binding.imageViewItemImage)
                    }
                } else {
                    // Resolves the theme attribute colorOnWhite to its color resource ID, so the
                    // preview drawable is tinted to match the current theme.
                    val colorOnWhiteResId = run {
                        val typedValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.colorOnWhite, typedValue, true)

                        typedValue.resourceId
                    }

                    binding.imageViewItemImage.imageTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(activity, colorOnWhiteResId))
                    imagePreview = FileActions.getFilePreviewRes(MediaFormat.fromCode(item.mediaType))
                    Glide.with(activity.applicationContext).asBitmap().load(imagePreview)
                        .into(binding.imageViewItemImage)
                }
                // Every branch here sets its own image, so the thumbnail fallback is skipped.
                setFileThumb = false
            }

            // Last resort: loads whatever item.thumbnail holds, which may have been emptied above
            // for links on that host.
            if (setFileThumb) {
                Glide.with(activity.applicationContext).asBitmap()
                    .load(item.thumbnail)
                    .placeholder(R.drawable.ic_thumbnail_placeholder)
                    .into(binding.imageViewItemImage)
            }

            // Position is captured at bind time and passed on with the entry.
            binding.imageViewDelete.setOnClickListener(FolderItemActionListener(this, item, position))
            binding.imageViewShowInfo.setOnClickListener {
                listener.onShowInfo(item, position)
            }

            // Passing null removes a listener left from an earlier bind, so image taps on
            // non-local entries do nothing.
            binding.imageViewItemImage.setOnClickListener(
                if (item.isLocalFile()) FolderItemClickListener(this, item, position) else null
            )

            // The menu is built anew on each tap, so entry visibility is recomputed from the
            // entry's current fields.
            binding.imageViewPopupMenu.setOnClickListener { itemView ->
                val popup =
                    PopupMenu(activity, itemView, Gravity.NO_GRAVITY, 0, R.style.PopupMenu)
                val inflater: MenuInflater = popup.menuInflater
                inflater.inflate(R.menu.menu_item_downloaded, popup.menu)

                // Entries that need a usable URL are hidden when isValidUrl() fails.
                if (!item.isValidUrl()) {
                    popup.menu.findItem(R.id.navigation_copy_text).isVisible = false
                    popup.menu.findItem(R.id.navigation_open_in_twitter).isVisible = false
                    popup.menu.findItem(R.id.navigation_download_again).isVisible = false
                }
                //remove rename
                popup.menu.findItem(R.id.navigation_rename).isVisible = false

                // For valid URLs, navigation_open_in_twitter stays only when isTwitterUrl() holds;
                // the block above already hid it for invalid ones.
                if (item.isValidUrl()) {
                    if (!item.url.isTwitterUrl())
                        popup.menu.findItem(R.id.navigation_open_in_twitter).isVisible = false
                }

                // In both storage modes, move_to_private shows only for non-HTTP entries that are
                // not yet in the app's private folder. unlock_file shows only for non-HTTP entries
                // that are in it.
                if (FileUtils.isScopedStorageEnabled()) {
                    if (item.url.isHttpUrl()) {
                        popup.menu.findItem(R.id.navigation_move_to_private).isVisible = false
                        popup.menu.findItem(R.id.navigation_unlock_file).isVisible = false
                    }
                    if (FileUtils.existsInAppPrivateFolder(item.filePath)) {
                        popup.menu.findItem(R.id.navigation_move_to_private).isVisible = false
                    }
                    if (item.url.isHttpUrl()
                        || !FileUtils.existsInAppPrivateFolder(item.filePath)
                    ) {
                        popup.menu.findItem(R.id.navigation_unlock_file).isVisible = false
                    }
                } else {
                    if (item.url.isHttpUrl()) {
                        popup.menu.findItem(R.id.navigation_move_to_private).isVisible = false
                        popup.menu.findItem(R.id.navigation_unlock_file).isVisible = false
                    }
                    if (FileUtils.existsInAppPrivateFolder(item.filePath)) {
                        popup.menu.findItem(R.id.navigation_move_to_private).isVisible = false
                    }
                    if (item.url.isHttpUrl()
                        || !FileUtils.existsInAppPrivateFolder(item.filePath)
                    ) {
                        popup.menu.findItem(R.id.navigation_unlock_file).isVisible = false
                    }
                }

                // Show info and share are hidden both for HTTP URLs and for SOURCE_DOWNLOADED_FILE
                // entries.
                if (item.url.isHttpUrl()) {
                    popup.menu.findItem(R.id.navigation_show_info).isVisible = false
                    popup.menu.findItem(R.id.navigation_share).isVisible = false
                }

                if (item.sourceType == FileEntity.SOURCE_DOWNLOADED_FILE) {
                    popup.menu.findItem(R.id.navigation_show_info).isVisible = false
                    popup.menu.findItem(R.id.navigation_share).isVisible = false
                }

                popup.setOnMenuItemClickListener(
                    PopupMenuItemClickListener(this@DownloadedItemAdapter, item, position)
                )
                popup.show()
            }

            // Whole-row taps act only for local files or local audio files; null clears a listener
            // from a recycled row.
            binding.root.setOnClickListener(
                if (item.isLocalFile() || item.isLocalAudioFile()) FolderItemTapListener(this, item, position) else null
            )
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): BaseViewHolder {
        // Any view type other than NATIVE_AD gets the file row layout.
        if (viewType != ItemViewType.NATIVE_AD.value) {
            val binding = ListItemDownloadedBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return DownloadedItemHolder(binding)
        } else {
            val view = parent.inflate(R.layout.list_item_native_ad, false)
            return SimpleViewHolder(view)
        }
    }

    /**
     * Rebuilds the ad placeholders in _items and in nativeAdSlots; only removes them while ads
     * or native ads are disabled.
     */
    fun insertNativeAds(_items: ArrayList<FileEntity>, adPosition: Int) {
        // Because run is inline, the bare returns below exit insertNativeAds itself, after old
        // placeholders and slots are already cleared.
        run {
            // drop the ad placeholders inserted by a previous pass
            val itemsToRemove = arrayListOf<Int>()
            // Placeholders are recognised only by this title, so any entity with exactly this
            // title is removed too.
            _items.forEachIndexed { index, item ->
                if (item.title == "__nativead__") {
                    itemsToRemove.add(index)
                }
            }

            // Removing from the highest index down keeps the remaining recorded indices valid. For
            // example, removing 3 before 7 would shift the second target to 6.
            for (i in itemsToRemove.indices.reversed())
                _items.removeAt(itemsToRemove[i])

            nativeAdSlots.clear()

            if (!AppConfig.adsEnabled || !AppConfig.nativeAdsEnabled)
                return

            // Without an ADMOB provider no slots are created, so the list is left without
            // placeholders.
            if (AppConfig.adController?.getAdProvider(AdProvider.ADMOB) == null) {
                return
            }

            val size = _items.size
            if (size > 0) {
                var originalIndex = 0
                // Each original index i that is a positive multiple of nativeAdInterval, or equals
                // adPosition, gets a slot at i plus the number of slots already added. That offset
                // accounts for the ads inserted before it. With interval 3, 7 items and adPosition
                // -1, i=3 gives slot 3 and i=6 gives slot 6+1=7. The result is items 0-2, ad, 3-5,
                // ad, 6.
                while (true) {
                    if (originalIndex > 0
                        && originalIndex % AppConfig.nativeAdInterval == 0
                    ) {
                        nativeAdSlots.add(
                            NativeAdInfo(
                                originalIndex + nativeAdSlots.size, "small"
                            )
                        )
                    } else if (adPosition == originalIndex) {
                        nativeAdSlots.add(
                            NativeAdInfo(
                                originalIndex + nativeAdSlots.size, "small"
                            )
                        )
                    }

                    originalIndex++
                    if (originalIndex >= size)
                        break
                }
            }

            nativeAdSlots.forEach {
                // Slots are inserted in ascending order, so each insertion grows the list before
                // the next check. A slot position never exceeds the current size here, since i is
                // below the original size.
                if (_items.size >= it.position) {
                    // The placeholder's fields are never bound, because its position maps to the
                    // ad view type. Only its title marks it for removal on the next pass.
                    val adItem = FileEntity(
                        -1L,
                        "",
                        "",
                        "",
                        "",
                        0,
                        0L,
                        MediaKind.VIDEO.format.code,
                        "",
                        DownloadStatus.DOWNLOADING.code,
                        Date(),
                        0,
                        "",
                        "",
                        "",
                        ""
                    )
                    adItem.title = "__nativead__"

                    _items.add(it.position, adItem)
                }
            }
        }
    }

    /**
     * Inner class, so each holder keeps a reference to this adapter as well as its view binding.
     */
    inner class DownloadedItemHolder(val binding: ListItemDownloadedBinding) :
        BaseViewHolder(binding.root)

    /**
     * Every callback gets the entry and the adapter position captured when the row was bound, not
     * a position re-read at click time.
     */
    interface OnItemActionListener {
        fun onItemClick(item: FileEntity, position: Int)
        fun onCopyText(item: FileEntity, position: Int)
        fun onOpenInTwitter(item: FileEntity, position: Int)
        fun onDownloadAgain(item: FileEntity, position: Int)
        fun onMoveToPrivate(item: FileEntity, position: Int)
        fun onRename(item: FileEntity, position: Int)
        fun onDelete(item: FileEntity, position: Int)
        fun onShare(item: FileEntity, position: Int)
        fun onUnlockFile(item: FileEntity, position: Int)
        fun onShowInfo(item: FileEntity, position: Int)
    }

}
