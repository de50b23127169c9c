package app.downloads.list;

import android.view.View;

import org.json.JSONObject;

/**
 * Forwards clicks to the adapter's listener, with the item and position fixed at construction.
 */
public final class JsonItemClickListener implements View.OnClickListener {
    public final FamilyAppsAdapter2 adapter;
    public final JSONObject item;
    public final int position;

    public JsonItemClickListener(FamilyAppsAdapter2 adapter, JSONObject item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        FamilyAppsAdapter2.ItemClickListener listener = this.adapter.listener;
        // No listener may be set, and the click is then ignored.
        if (listener != null) {
            listener.onItemClicked(this.item, this.position);
        }
    }
}
