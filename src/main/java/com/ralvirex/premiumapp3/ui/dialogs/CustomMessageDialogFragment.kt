/*
 * Shows a ConfirmDialog event's title, message and button labels as an AlertDialog built when the
 * fragment needs its dialog.
 */
package com.ralvirex.premiumapp3.ui.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import appevents.ConfirmDialog

/** Asks the user to confirm; the positive button runs the dialog's action. */
class CustomMessageDialogFragment(private val confirmDialog: ConfirmDialog) : DialogFragment() {
    enum class DialogStyle { TWO_BUTTON }

    enum class DialogTheme { BLUE }

    /**
     * Either button closes the dialog; the negative one has no listener, so only the positive one
     * runs anything.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(activity)
            .setTitle(confirmDialog.title)
            .setMessage(confirmDialog.message)
            .setPositiveButton(confirmDialog.positiveButton) { _, _ -> confirmDialog.onConfirm() }
            .setNegativeButton(confirmDialog.negativeButton, null)
            .create()
}
