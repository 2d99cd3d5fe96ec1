/*
 * Builds its dialog from the icon, title and message given to the constructor, and runs the
 * registered callback when OK is pressed.
 */
package com.mivovel.counter.board.presentation.ui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mivovel.counter.board.R

/**
 * A message with an icon and a confirm button.
 */
class AlertMessageDialog(
    private val image: Int = R.drawable.ic_character_alert_message,
    private val title: String,
    private val message: String = ""
) : DialogFragment() {

    /**
     * Stays null until setOnSetClickConfirm is called; until then OK only closes the dialog.
     */
    private var onClickConfirm: (() -> Unit)? = null

    fun setOnSetClickConfirm(listener: () -> Unit) {
        onClickConfirm = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setIcon(image)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onClickConfirm?.invoke() }
            .create()
}
