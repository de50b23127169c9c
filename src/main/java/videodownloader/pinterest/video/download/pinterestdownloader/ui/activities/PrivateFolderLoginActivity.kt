/*
 * Gates the private folder behind a PIN kept in prefs under private_folder_pin. onCreate reads the
 * saved PIN and the action extra, wires the three buttons and the toolbar to handler classes that
 * get this activity, and shows the PIN panel. The pin view reports a full-length entry to
 * onPinEntered. With no saved PIN the entry goes to pin and the second panel opens; a match calls
 * unlock, and anything else is rejected and cleared.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.doAfterTextChanged
import app.binding.PinCodeBinding
import app.files.FocusedViewRunnable
import app.files.WindowFocusListener
import app.files.prefs
import app.ui.handlers.PinSetupClickListener
import app.ui.handlers.PrivateFolderCloseClickListener
import app.ui.handlers.PrivateFolderPinClickListener
import app.ui.handlers.RecoveryFieldClickListener
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * The PIN gate of the private folder. With no PIN saved it asks for one, then for a recovery text
 * (PinSetupClickListener saves both); otherwise the saved PIN unlocks the folder. With the extra
 * action "change_pin" the current PIN leads to setting a new one.
 */
class PrivateFolderLoginActivity : AppCompatActivity() {
    lateinit var binding: PinCodeBinding

    /** The PIN just entered, saved by PinSetupClickListener. */
    @JvmField
    var pin: String = ""
    /**
     * The intent's action extra, read in onCreate; only the value change_pin changes behaviour
     * here.
     */
    var action: String? = null

    /** The PIN that unlocks; null while a new PIN is being set. */
    private var savedPin: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_private_folder_login, null, false) as ConstraintLayout
        binding = PinCodeBinding(
            root,
            root.findViewById(R.id.buttonFirst),
            root.findViewById(R.id.buttonSecond),
            root.findViewById(R.id.buttonThird),
            root.findViewById(R.id.inputFirst),
            root.findViewById(R.id.inputSecond),
            root.findViewById(R.id.layoutFirst),
            root.findViewById(R.id.pinView),
            root.findViewById(R.id.layoutSecond),
            root.findViewById(R.id.layoutThird),
            null, null, null, null,
            root.findViewById(R.id.labelFirst),
            root.findViewById(R.id.labelSecond),
            root.findViewById(R.id.toolbar)
        )
        setContentView(binding.root)
        action = intent.getStringExtra("action")
        // Null when no PIN has been saved, which turns the whole screen into PIN setup. unlock
        // later nulls this field without touching prefs.
        savedPin = prefs.getString("private_folder_pin", null)

        binding.toolbar.setNavigationOnClickListener(PrivateFolderCloseClickListener(this))
        binding.buttonFirst.setOnClickListener(PrivateFolderPinClickListener(this))
        binding.buttonSecond.setOnClickListener(PinSetupClickListener(this))
        binding.buttonThird.setOnClickListener(RecoveryFieldClickListener(this))
        // Fires on every edit, but only a text exactly as long as the pin view's item count is an
        // entry. With four items, for example, the fourth digit calls onPinEntered, while three
        // digits just wait.
        binding.pinView.doAfterTextChanged { text ->
            if (text != null && text.length == binding.pinView.itemCount) {
                onPinEntered(text.toString())
            }
        }
        showPinPanel()
    }

    private fun showPinPanel() {
        binding.layoutFirst.visibility = View.GONE
        binding.layoutSecond.visibility = View.GONE
        binding.layoutThird.visibility = View.VISIBLE
        // The third button only shows while a saved PIN exists.
        binding.buttonThird.visibility = if (savedPin == null) View.GONE else View.VISIBLE
        binding.labelFirst.setText(
            when {
                // Order matters here. A missing saved PIN wins over change_pin, so once unlock
                // clears savedPin during a change, the label asks for a new PIN instead of the
                // current one.
                savedPin == null -> R.string.set_new_pin
                action == "change_pin" -> R.string.enter_current_pin
                else -> R.string.enter_pin
            }
        )
        // Clearing also runs the text watcher, but an empty text is shorter than a nonzero item
        // count, so no entry fires.
        binding.pinView.text?.clear()
        autoOpenPinViewKeyboard(binding.pinView)
    }

    private fun onPinEntered(entered: String) {
        if (savedPin == null) {
            // a new PIN: the recovery text comes next
            pin = entered
            binding.layoutThird.visibility = View.GONE
            binding.layoutSecond.visibility = View.VISIBLE
            autoOpenPinViewKeyboard(binding.inputSecond)
        } else if (entered == savedPin) {
            unlock()
        } else {
            Toast.makeText(this, getString(R.string.wrong_pin_please_try_again), Toast.LENGTH_SHORT).show()
            // Cleared so the next attempt starts empty instead of growing past the item count.
            binding.pinView.text?.clear()
        }
    }

    /**
     * The right PIN (or the PIN shown after recovery) opens the private files, or, when changing
     * the PIN, asks for the new one.
     */
    fun unlock() {
        // With change_pin the right current PIN does not open the folder. savedPin becomes null,
        // the panel switches to setup, and the next full entry goes to pin and the second panel.
        if (action == "change_pin") {
            savedPin = null
            showPinPanel()
        } else {
            // finish takes the gate off the back stack, so Back from the file list does not return
            // to the PIN screen.
            startActivity(Intent(this, PrivateFolderDownloadedFilesActivity::class.java))
            finish()
        }
    }

    /** Focuses the field and shows the keyboard once the window has focus. */
    fun autoOpenPinViewKeyboard(editText: AppCompatEditText) {
        editText.requestFocus()
        // With window focus the view goes to FocusedViewRunnable, posted to the view's queue;
        // without it, a WindowFocusListener gets the view and waits for focus.
        if (editText.hasWindowFocus()) {
            editText.post(FocusedViewRunnable(editText))
        } else {
            editText.viewTreeObserver.addOnWindowFocusChangeListener(WindowFocusListener(editText))
        }
    }
}
