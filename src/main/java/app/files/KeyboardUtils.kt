/*
 * Keyboard helper exposed to Java as KeyboardUtils; hiding uses the input view's window token, so
 * the view must be attached to a window.
 */
@file:JvmName("KeyboardUtils")

package app.files

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Hides the soft keyboard shown for inputView.
 */
fun hideKeyboard(activity: Activity, inputView: View) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(inputView.windowToken, 0)
}
