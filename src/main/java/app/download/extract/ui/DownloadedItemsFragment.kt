/*
 * Loads rows on the IO scope, then swaps them into the shared items list on the main thread, where
 * the adapter reads them. Every reload path ends in loadItems: view creation, pull to refresh, and
 * two EventBus events received between onAttach and onDetach. Events can arrive while no view
 * exists, so loadItems drops its result when the view is gone. onDestroy cancels the scope so that
 * no load outlives the fragment.
 */
package app.download.extract.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.binding.RefreshableListBinding
import app.data.dao.FileDao
import app.data.entity.FileEntity
import app.downloader.model.DownloadEvent
import app.downloader.model.DownloadStatus
import app.downloader.model.ListRefreshEvent
import app.downloads.list.DownloadedItemAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.data.AppDatabase

/**
 * The finished downloads of the database: the public ones, or with privateFolder the ones moved to
 * the private folder (location 1). Pull to refresh, a ListRefreshEvent or a finished download
 * loads the rows again. The flag is kept in the arguments so a recreated fragment keeps it.
 */
class DownloadedItemsFragment() : Fragment() {

    constructor(privateFolder: Boolean) : this() {
        arguments = Bundle().apply { putBoolean(ARG_PRIVATE_FOLDER, privateFolder) }
    }

    /** Database and file work runs here; list changes switch to the main dispatcher. */
    val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Set in onAttach; any use before that throws UninitializedPropertyAccessException.
     */
    lateinit var fileDao: FileDao
    lateinit var binding: RefreshableListBinding
    /**
     * The adapter is given this very list, so clearing and refilling it here is what changes the
     * rows. Here it is changed only on the main thread.
     */
    val items = ArrayList<FileEntity>()
    var adapter: DownloadedItemAdapter? = null

    /** The row before which the adapter puts its first native ad. */
    var selectedIndex = 0

    /**
     * False when there are no arguments, as with the no-argument constructor.
     */
    private val privateFolder: Boolean
        get() = arguments?.getBoolean(ARG_PRIVATE_FOLDER) ?: false

    /**
     * Registering here rather than with the view means events also arrive after onDestroyView.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        fileDao = AppDatabase.getInstance(context).fileDao()
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }

    override fun onDestroy() {
        // Once cancelled, the scope starts no new work, so a loadItems call after this does
        // nothing.
        scope.cancel()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_downloaded_items, container, false)
        binding = RefreshableListBinding(
            v as ConstraintLayout,
            v.findViewById<RecyclerView>(R.id.recyclerView),
            v.findViewById<SwipeRefreshLayout>(R.id.refreshLayout),
            v.findViewById<AppCompatTextView>(R.id.emptyText)
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = DownloadedItemAdapter(requireActivity() as AppCompatActivity, items, DownloadedItemActions(this))
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        // A pull reloads and scrolls back to the first row.
        binding.refreshLayout.setOnRefreshListener { loadItems(0) }
        loadItems(0)
    }

    /** Reads the finished files of this list from the database, then shows row position. */
    fun loadItems(position: Int) {
        val location = if (privateFolder) 1 else 0
        scope.launch {
            try {
                val files = fileDao.findByStatus(DownloadStatus.DOWNLOADED.code, location)
                withContext(Dispatchers.Main) {
                    // The query can finish after the view is destroyed; then the rows are dropped
                    // and no view is touched.
                    if (view == null) return@withContext
                    items.clear()
                    items.addAll(files)
                    // Ads go in only after the list has been refilled, and the full notify follows
                    // so the adapter sees both changes together.
                    adapter?.insertNativeAds(items, selectedIndex)
                    adapter?.notifyDataSetChanged()
                    updateEmptyView()
                    binding.refreshLayout.isRefreshing = false
                    // The check runs after the ads went in. With 3 rows, position 5 or -1 leaves
                    // the scroll as it is, and position 2 scrolls.
                    if (position in items.indices) binding.recyclerView.scrollToPosition(position)
                }
            } catch (e: Exception) {
                // A failed load is logged, and the list keeps its previous rows.
                Timber.d(e)
            }
        }
    }

    fun updateEmptyView() {
        binding.emptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onListRefresh(event: ListRefreshEvent) {
        loadItems(event.position)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadStatusChanged(event: DownloadEvent) {
        // Only a finished download reloads, scrolling to the top; other statuses leave the list
        // alone.
        if (event.status == DownloadStatus.DOWNLOADED) loadItems(0)
    }

    companion object {
        private const val ARG_PRIVATE_FOLDER = "private_folder"
    }
}
