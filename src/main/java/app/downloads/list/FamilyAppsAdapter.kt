/*
 * Shows a list of apps described by JSON objects, one row per object, using list_item_family_apps.
 * onCreateViewHolder checks each required child and wraps them in a BarrierTextBinding.
 * onBindViewHolder fills the name, description and icon from the object's keys. A tap on a row
 * goes to a JsonItemTapListener built with this adapter, the object and its bind-time position,
 * and FamilyAppClickListener is the callback exposed through the public listener field.
 */
package app.downloads.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.binding.BarrierTextBinding
import com.bumptech.glide.Glide
import org.json.JSONObject
import videodownloader.pinterest.video.download.pinterestdownloader.R

class FamilyAppsAdapter(
    private val activity: AppCompatActivity,
    private val items: List<JSONObject>,
    val listener: FamilyAppClickListener,
) : RecyclerView.Adapter<BaseViewHolder>() {

    interface FamilyAppClickListener {
        fun onAppClick(item: JSONObject, position: Int)
    }

    inner class FamilyAppViewHolder(val binding: BarrierTextBinding) : BaseViewHolder(binding.root)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // onCreateViewHolder only returns FamilyAppViewHolder, so this cast holds for every holder
        // this adapter binds.
        val viewHolder = holder as FamilyAppViewHolder
        val item = items[position]
        // optString falls back to Unknown for a missing name and to an empty string for a missing
        // description, so those two keys are optional.
        viewHolder.binding.titleText.text = item.optString("name", "Unknown")
        viewHolder.binding.descriptionText.text = item.optString("description", "")
        // image_url is read with getString, so an object without that key throws JSONException
        // during binding; the placeholder drawable shows until Glide finishes loading.
        Glide.with(activity.applicationContext)
            .load(item.getString("image_url"))
            .placeholder(R.drawable.ic_thumbnail_placeholder)
            .into(viewHolder.binding.iconView)
        viewHolder.binding.root.setOnClickListener(JsonItemTapListener(this, item, position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.list_item_family_apps, parent, false)
        // Each required child is looked up in turn; the id of the first missing one is reported.
        var missingId = R.id.buttonInstall
        val buttonInstall: AppCompatTextView? = view.findViewById(R.id.buttonInstall)
        if (buttonInstall != null) {
            missingId = R.id.imageBarrier
            val imageBarrier: Barrier? = view.findViewById(R.id.imageBarrier)
            if (imageBarrier != null) {
                missingId = R.id.imageViewIcon
                val imageViewIcon: AppCompatImageView? = view.findViewById(R.id.imageViewIcon)
                if (imageViewIcon != null) {
                    missingId = R.id.textViewDescription
                    val textViewDescription: AppCompatTextView? = view.findViewById(R.id.textViewDescription)
                    if (textViewDescription != null) {
                        missingId = R.id.textViewName
                        val textViewName: AppCompatTextView? = view.findViewById(R.id.textViewName)
                        if (textViewName != null) {
                            // The root view must be a ConstraintLayout for this cast to succeed.
                            val binding = BarrierTextBinding(
                                view as ConstraintLayout,
                                buttonInstall,
                                imageBarrier,
                                imageViewIcon,
                                textViewDescription,
                                textViewName
                            )
                            return FamilyAppViewHolder(binding)
                        }
                    }
                }
            }
        }
        // Reached only if one lookup returned null; getResourceName turns missingId into a
        // package:id/name string for the message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }
}
