/*
 * Tap handler that sends a FamilyAppsAdapter row's JSONObject and the position it was bound at to
 * onAppClick.
 */
package app.downloads.list;

import android.view.View;

import org.json.JSONObject;

public final class JsonItemTapListener implements View.OnClickListener {
    public final FamilyAppsAdapter adapter;
    public final JSONObject item;
    public final int position;

    public JsonItemTapListener(FamilyAppsAdapter adapter, JSONObject item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        FamilyAppsAdapter.FamilyAppClickListener listener = this.adapter.getListener();
        // The listener is optional here: a null listener means the tap does nothing.
        if (listener != null) {
            listener.onAppClick(this.item, this.position);
        }
    }
}
