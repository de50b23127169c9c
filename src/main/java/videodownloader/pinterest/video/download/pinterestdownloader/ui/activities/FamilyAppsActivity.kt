/*
 * Lists the family apps from the remote config in a toolbar screen whose up arrow closes it. The
 * JSON array is copied into a list of objects once in onCreate. FamilyAppsAdapter renders that
 * list, with FamilyAppClickListener taking the taps.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.AppConfig
import app.binding.ToolbarRecyclerBinding
import app.downloads.list.FamilyAppsAdapter
import app.ui.handlers.FamilyAppClickListener
import org.json.JSONObject
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * Lists every app of AppConfig.familyApps; a tap launches it or opens its store page.
 */
class FamilyAppsActivity : AppCompatActivity() {
    lateinit var binding: ToolbarRecyclerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent and then set as the content view.
        val root = layoutInflater.inflate(R.layout.activity_family_apps, null, false) as ConstraintLayout
        binding = ToolbarRecyclerBinding(root, null, root.findViewById(R.id.recyclerView), root.findViewById(R.id.toolbar))
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.family_apps)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing array gives an empty list and an empty screen. Each element must be a JSON
        // object, or getJSONObject throws a JSONException.
        val apps: MutableList<JSONObject> = ArrayList()
        val familyApps = AppConfig.familyApps
        if (familyApps != null) {
            for (i in 0 until familyApps.length()) {
                apps.add(familyApps.getJSONObject(i))
            }
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = FamilyAppsAdapter(this, apps, FamilyAppClickListener(this))
    }

    /**
     * The up arrow finishes this screen instead of navigating to a parent activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
