/*
 * Wraps any item view as a BaseViewHolder, adding no behaviour.
 */
package app.downloads.list

import android.view.View

class SimpleViewHolder(view: View) : BaseViewHolder(view)
