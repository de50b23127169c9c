/*
 * Holds the views of a code-entry screen: a toolbar, three buttons, two edit texts, three
 * RelativeLayouts, a PinView and two labels, all under a ConstraintLayout root. Nothing here
 * inflates or looks views up, and the constructor stores each view it keeps without checks. Many
 * parameters share a type, so a call that swaps two buttons, inputs or layouts still compiles and
 * silently binds the wrong view.
 */
package app.binding;

import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.chaos.view.PinView;

public final class PinCodeBinding {

    public final ConstraintLayout root;

    public final AppCompatButton buttonFirst;

    public final AppCompatButton buttonSecond;

    public final AppCompatButton buttonThird;

    public final AppCompatEditText inputFirst;

    public final AppCompatEditText inputSecond;

    public final RelativeLayout layoutFirst;

    /**
     * A PinView from the com.chaos.view library, bound as given by the caller.
     */
    public final PinView pinView;

    public final RelativeLayout layoutSecond;

    public final RelativeLayout layoutThird;

    public final AppCompatTextView labelFirst;

    public final AppCompatTextView labelSecond;

    public final Toolbar toolbar;

    /**
     * Argument order alone maps views to fields. For example, buttonFirst, buttonSecond and
     * buttonThird are the second, third and fourth arguments.
     */
    public PinCodeBinding(ConstraintLayout root,
            AppCompatButton buttonFirst, AppCompatButton buttonSecond,
            AppCompatButton buttonThird, AppCompatEditText inputFirst, AppCompatEditText inputSecond,
            RelativeLayout layoutFirst, PinView pinView, RelativeLayout layoutSecond,
            RelativeLayout layoutThird, AppCompatTextView otherTextFirst, AppCompatTextView otherTextSecond,
            AppCompatTextView otherTextThird, AppCompatTextView otherTextFourth,
            AppCompatTextView labelFirst, AppCompatTextView labelSecond,
            Toolbar toolbar) {
        this.root = root;

        this.buttonFirst = buttonFirst;

        this.buttonSecond = buttonSecond;

        this.buttonThird = buttonThird;

        this.inputFirst = inputFirst;

        this.inputSecond = inputSecond;

        this.layoutFirst = layoutFirst;

        this.pinView = pinView;

        this.layoutSecond = layoutSecond;

        this.layoutThird = layoutThird;

        // labelFirst comes from the fifteenth constructor argument and labelSecond from the
        // sixteenth, not from the text-view arguments before them.
        this.labelFirst = labelFirst;

        this.labelSecond = labelSecond;

        this.toolbar = toolbar;
    }
}
