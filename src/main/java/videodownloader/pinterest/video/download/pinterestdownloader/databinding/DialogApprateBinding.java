/*
 * Wraps the rate dialog's inflated layout and the two views it needs, looked up once by inflate()
 * and then read as fields.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRatingBar;

import videodownloader.pinterest.video.download.pinterestdownloader.R;

/**
 * View binding for {@code dialog_apprate.xml}
 */
public final class DialogApprateBinding {

    public final LinearLayout root;

    public final AppCompatImageView imageViewCloseDialog;

    public final AppCompatRatingBar appCompatRatingBar;

    public DialogApprateBinding(LinearLayout root, AppCompatImageView imageViewCloseDialog,
            AppCompatRatingBar appCompatRatingBar) {
        this.root = root;

        this.imageViewCloseDialog = imageViewCloseDialog;

        this.appCompatRatingBar = appCompatRatingBar;
    }

    /**
     * Inflates the dialog body without a parent. Reports the first missing view by its name.
     */
    public static DialogApprateBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root's layout params are not resolved here; the dialog that
        // takes the view hosts it.
        View view = inflater.inflate(R.layout.dialog_apprate, null, false);
        // id always holds the view currently being looked up, so the error names the first missing
        // one. When the close image is found but the rating bar is not, id is appCompatRatingBar.
        int id = R.id.imageViewCloseDialog;
        AppCompatImageView imageViewCloseDialog = view.findViewById(id);
        if (imageViewCloseDialog != null) {
            id = R.id.appCompatRatingBar;
            AppCompatRatingBar appCompatRatingBar = view.findViewById(id);
            if (appCompatRatingBar != null) {
                // The layout's root must be a LinearLayout, or this cast throws.
                return new DialogApprateBinding((LinearLayout) view, imageViewCloseDialog,
                        appCompatRatingBar);
            }
        }
        // getResourceName gives the package-qualified name of the id, in the form
        // package:id/appCompatRatingBar.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
