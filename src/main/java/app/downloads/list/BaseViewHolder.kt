/*
 * Open RecyclerView holder base; FamilyAppViewHolder and SimpleViewHolder extend it.
 */
package app.downloads.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)
