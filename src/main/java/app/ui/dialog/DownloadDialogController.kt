/*
 * Owns one AlertDialog that switches between an extract progress state and a list of download
 * options, both on the same binding. showProgress() and showOptions() build the views on first
 * call through requireBinding(), then call showDialog(), which only shows a hidden dialog. Calling
 * them in turn therefore swaps the content of an open dialog. The click handlers built here
 * receive the controller itself, and the getters expose its activity, source, result and scope to
 * them.
 */
package app.ui.dialog

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.ScrollGroupBinding
import app.download.DownloadEventListener
import app.download.extract.ui.DownloadFragment
import app.download.extract.ui.MrecAdLoader
import app.downloader.model.MediaResult
import app.downloader.model.WebSource
import app.downloads.list.DownloadOptionsAdapter
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * The extract dialog of the download tab: a progress state while a link is extracted, then the
 * page's options (DownloadOptionsAdapter with DownloadOptionClickHandler). The dialog is built on
 * first use and reused; every dismissal reaches dismissCallback, which puts the MREC back into the
 * tab.
 */
class DownloadDialogController(
    @JvmField val activity: FragmentActivity,
    @JvmField val fragment: DownloadFragment?,
    @JvmField val dismissCallback: MrecAdLoader
) {
    /** The platform of the page shown; its code starts the file names. */
    @JvmField
    var webSource: WebSource? = null

    /** The result whose options are shown. */
    @JvmField
    var mediaResult: MediaResult? = null

    /** Runs the database work of a picked option; it switches to Main itself. */
    @JvmField
    val coroutineScope = CoroutineScope(Dispatchers.IO)

    fun getActivity() = activity

    fun getFragment() = fragment

    fun getWebSource() = webSource

    fun getMediaResult() = mediaResult

    fun getCoroutineScope() = coroutineScope

    /** Receives the progress of the downloads started from this dialog. */
    fun getListener(): DownloadEventListener? = fragment?.downloadEventListener

    /**
     * Both are null until the first show and are then kept for the controller's life, so the
     * dialog and its listeners are created once.
     */
    private var binding: ScrollGroupBinding? = null
    private var dialog: AlertDialog? = null

    private fun requireBinding(): ScrollGroupBinding {
        binding?.let { return it }
        // Inflated without a parent because the dialog becomes its host through setView.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_download_options, null, false)
        // The layout's root must be a NestedScrollView. The lookups are passed in the order of
        // ScrollGroupBinding's parameters.
        val newBinding = ScrollGroupBinding(
            view as NestedScrollView,
            view.findViewById(R.id.barrierHeader),
            view.findViewById(R.id.buttonHowTo),
            view.findViewById(R.id.cardViewThumbnail),
            view.findViewById(R.id.groupProgress),
            view.findViewById(R.id.groupResult),
            view.findViewById(R.id.groupButton),
            view.findViewById(R.id.imageViewThumbnail),
            view.findViewById(R.id.relativeLayoutMrecContainer),
            view.findViewById(R.id.progressBarExtract),
            view.findViewById(R.id.recyclerViewDownloadOptions),
            view.findViewById(R.id.textViewTitle),
            view.findViewById(R.id.textViewProgress),
            view.findViewById(R.id.textViewSubtitle),
            view.findViewById(R.id.viewDivider)
        )
        newBinding.recyclerView.layoutManager = LinearLayoutManager(activity)
        // The handlers hold the controller rather than values, so they read whichever mediaResult
        // and webSource are current when clicked.
        newBinding.button.setOnClickListener(HelpClickListener(this))
        val newDialog = AlertDialog.Builder(activity).setView(newBinding.scrollRoot).create()
        // Set once, this listener fires for every dismissal, whether through dismissDialog() or by
        // the user.
        newDialog.setOnDismissListener(DialogDismissListener(this))
        binding = newBinding
        dialog = newDialog
        return newBinding
    }

    private fun showDialog(binding: ScrollGroupBinding) {
        // Never null here, because both callers run requireBinding() first.
        val dialog = dialog ?: return
        // An already showing dialog is left as it is, so only its content changes and the MREC is
        // not shown a second time. A finishing activity gets no dialog.
        if (!dialog.isShowing && !activity.isFinishing) {
            dialog.show()
            dismissCallback.showMrec(binding.contentLayout)
        }
    }

    /** Shows the dialog in its progress state. */
    fun showProgress() {
        val binding = requireBinding()
        binding.progressViewGroup.visibility = View.VISIBLE
        binding.resultGroup.visibility = View.GONE
        binding.buttonGroup.visibility = View.GONE
        showDialog(binding)
    }

    /** Shows the options of [result]; a null or empty result shows that nothing was found. */
    fun showOptions(result: MediaResult?) {
        mediaResult = result
        val binding = requireBinding()
        binding.progressViewGroup.visibility = View.GONE
        binding.resultGroup.visibility = View.VISIBLE
        binding.buttonGroup.visibility = View.VISIBLE
        // A null result and an empty item list end in the same state: no rows and the not-found
        // subtitle. The title is also empty when result is null.
        val items = result?.items ?: mutableListOf()
        binding.titleText.text = result?.title ?: ""
        binding.subtitleText.text = if (items.isEmpty()) {
            activity.getString(R.string.no_download_options_found)
        } else {
            result?.durationText ?: ""
        }
        Glide.with(activity).load(result?.thumbnail).into(binding.iconView)
        // A new adapter is built on each call, over a copy of the items. The activity must be an
        // AppCompatActivity or the cast throws.
        binding.recyclerView.adapter = DownloadOptionsAdapter(
            activity as AppCompatActivity,
            ArrayList(items),
            DownloadOptionClickHandler(this)
        )
        showDialog(binding)
    }

    /** Closes the dialog; its dismiss listener then calls dismissCallback. */
    fun dismissDialog() {
        // Does nothing when the dialog was never built or is already closed.
        dialog?.let { if (it.isShowing) it.dismiss() }
    }
}
