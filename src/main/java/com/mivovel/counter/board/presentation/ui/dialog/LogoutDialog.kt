package com.mivovel.counter.board.presentation.ui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mivovel.counter.board.R
import com.mivovel.counter.board.util.LocalPreferences

/**
 * Asks before signing out. The confirm button clears the stored login and login request, so the
 * login screen doesn't sign in again, then runs onConfirm.
 */
class LogoutDialog(private val onConfirm: () -> Unit) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.dialog_txt_logout_confirm)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                LocalPreferences().clearIncludeUsername()
                onConfirm()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
}
