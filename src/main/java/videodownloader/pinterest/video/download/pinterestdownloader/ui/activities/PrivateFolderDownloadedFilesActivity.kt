/*
 * Hosts the private folder's file list. It inflates its layout by hand into a FrameToolbarBinding,
 * makes the toolbar the action bar with an up arrow, and puts an AdFreeModelFactory, cast to
 * Fragment, into the container. The options menu offers a PIN change. That choice reopens
 * PrivateFolderLoginActivity with the action extra change_pin, where the current PIN then leads to
 * setting a new one.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.binding.FrameToolbarBinding
import app.ui.handlers.AdFreeModelFactory
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * Lists the files moved to the private folder (DownloadedItemsFragment(true)).
 */
class PrivateFolderDownloadedFilesActivity : AppCompatActivity() {
    lateinit var binding: FrameToolbarBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_private_folder_downloaded_files, null, false) as ConstraintLayout
        binding = FrameToolbarBinding(
            root,
            root.findViewById(R.id.contentLayout),
            root.findViewById(R.id.container),
            null,
            root.findViewById(R.id.toolbar)
        )
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.private_folder)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only on first creation. After a recreation the fragment manager restores the fragment
        // already in the container, and replacing it again would swap the restored one for a fresh
        // one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, AdFreeModelFactory() as Fragment)
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.private_folder_options, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up simply finishes, so the user returns to whatever activity lies below rather than
            // to a fixed parent.
            android.R.id.home -> finish()
            R.id.navigation_change_pin -> startActivity(
                Intent(this, PrivateFolderLoginActivity::class.java).putExtra("action", "change_pin")
            )
            else -> return super.onOptionsItemSelected(item)
        }
        // Handled items return true so they are not passed on; any other item falls through to the
        // superclass.
        return true
    }
}
