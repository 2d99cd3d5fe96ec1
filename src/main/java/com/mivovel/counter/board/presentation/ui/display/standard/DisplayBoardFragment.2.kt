package com.mivovel.counter.board.presentation.ui.display.standard

import android.view.View
import android.widget.RelativeLayout

// Adds or removes a RelativeLayout rule and reapplies the layout params
private fun View.addOrRemoveProperty(property: Int, flag: Boolean) {
    val params = layoutParams as RelativeLayout.LayoutParams
    if (flag) params.addRule(property) else params.removeRule(property)
    // Reassigning the params triggers a relayout so the rule change takes effect.
    layoutParams = params
}

fun View.below(view: View) {
    // Views without RelativeLayout params are left unchanged.
    val params = layoutParams as? RelativeLayout.LayoutParams
    params?.addRule(RelativeLayout.BELOW, view.getId())
}
