package com.mivovel.counter.board.presentation.ui.display.Multi

import android.view.View
import android.widget.RelativeLayout

/**
 * Only applies when the view already has RelativeLayout params; otherwise nothing changes.
 */
fun View.below(view: View) {
    (this.layoutParams as? RelativeLayout.LayoutParams)?.let {
        it.addRule(RelativeLayout.BELOW, view.id)
    }
}

private fun addOrRemoveProperty(view: View, property: Int, set: Boolean) {
    // This cast throws if the params are not RelativeLayout's.
    val params = view.layoutParams as RelativeLayout.LayoutParams
    if (set) params.addRule(property) else params.removeRule(property)
    view.layoutParams = params
}
