/*
 * Builds a plain Dialog in the app's Dialog style whose only content is a ProgressBar made in
 * code, with no buttons and no state of its own.
 */
package com.mivovel.counter.board.presentation.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import com.mivovel.counter.board.R

/**
 * A spinner shown while a request runs.
 */
class LoadingDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        Dialog(requireContext(), R.style.Dialog).apply { setContentView(ProgressBar(context)) }
}
