// Stand-in for androidx.appcompat's AlertDialog (appcompat is not served here): a thin
// wrapper over the framework AlertDialog with only the members the app calls.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.Window
import android.widget.Button

/**
 * Unlike appcompat's AlertDialog, which extends AppCompatDialog and so is a Dialog and
 * DialogInterface, this only wraps the framework AlertDialog, so just the members below reach it.
 */
class AlertDialog private constructor(private val dialog: android.app.AlertDialog) {

    val window: Window? get() = dialog.window

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    fun getButton(whichButton: Int): Button = dialog.getButton(whichButton)

    fun setOnShowListener(listener: DialogInterface.OnShowListener) = dialog.setOnShowListener(listener)

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener) = dialog.setOnCancelListener(listener)

    class Builder(context: Context) {
        private val builder = android.app.AlertDialog.Builder(context)

        fun setTitle(title: CharSequence?) = apply { builder.setTitle(title) }

        fun setMessage(message: CharSequence?) = apply { builder.setMessage(message) }

        fun setView(view: View?) = apply { builder.setView(view) }

        fun setCancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }

        fun setSingleChoiceItems(
            items: Array<out CharSequence>,
            checkedItem: Int,
            listener: DialogInterface.OnClickListener?
        ) = apply { builder.setSingleChoiceItems(items, checkedItem, listener) }

        fun setItems(items: Array<out CharSequence>, listener: DialogInterface.OnClickListener?) =
            apply { builder.setItems(items, listener) }

        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
            apply { builder.setPositiveButton(text, listener) }

        fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
            apply { builder.setNegativeButton(text, listener) }

        fun create(): AlertDialog = AlertDialog(builder.create())

        fun show(): AlertDialog = create().also { it.show() }
    }

    companion object {
        const val BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE
        const val BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE
    }
}
