/*
 * Builds a compact language picker at the end edge of the screen, put together like
 * LanguageDialog: the Dialog is created once in onCreateDialog, its views are wired in findView,
 * and an inner adapter binds the language list cached in preferences. The current code is read
 * once at creation. Tapping another language passes its local name and code to the constructor
 * callback, and any tap on a row or on the outer frame closes the dialog.
 */
package com.mivovel.counter.board.presentation.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.LanguageResponse
import com.mivovel.counter.board.util.LocalPreferences

/**
 * The default callback gives the no-argument constructor that a restored fragment is created with;
 * such a dialog only closes on a pick.
 */
class LanguageSmallDialog(
    private val onClickSelect: (String, String) -> Unit = { _, _ -> }
) : DialogFragment() {

    private var mDialog: Dialog? = null

    private val pref = LocalPreferences()

    private val language: List<LanguageResponse>
        get() = pref.cacheLanguageWrapper.language


    // This is read once at construction; later changes in preferences are not seen by this
    // instance.
    private val defaultCode = pref.languageCode

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if(mDialog == null){
            mDialog = context!!.let { context ->  Dialog(context, R.style.Dialog)}
            mDialog?.apply {
                setContentView(R.layout.dialog_language_small)
                setCanceledOnTouchOutside(true)
                // Gravity END places the window at the end edge, right in left-to-right layouts,
                // instead of centring it.
                window?.setGravity(Gravity.END)
                window?.apply {
                    decorView?.apply { findView(this)}
                }
            }
        }
        return mDialog!!
    }

    override fun onStart() {
        super.onStart()
        // This is reapplied on each start: the window fills the screen and keeps the end gravity.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setGravity(Gravity.END)
    }

    private fun findView(view: View) {
        view.findViewById<RecyclerView>(R.id.recyclerViewLanguage).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recyclerViewLanguage).adapter = LanguageAdapter()

        // A tap on the outer frame dismisses the dialog; it is the only close action wired here
        // apart from picking a row.
        view.findViewById<FrameLayout>(R.id.parentDialogLanguage).setOnClickListener {
            dismiss()
        }
    }

    inner class LanguageAdapter : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageAdapter.ViewHolder {
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_item_language, parent, false))
        }

        override fun getItemCount(): Int {
            return language.size
        }

        override fun onBindViewHolder(holder: LanguageAdapter.ViewHolder, position: Int) {
            val item = language[position]
            holder.tvLanguage.text = item.localName

            holder.tvLanguage.setOnClickListener {
                // Unlike LanguageDialog, dismiss runs on every tap, so picking the current
                // language just closes the dialog without a callback.
                if(item.code != defaultCode) {
                    onClickSelect(item.localName, item.code)
                }
                dismiss()
            }

            holder.tvLanguage.setTextColor(ContextCompat.getColor(context!!, if(defaultCode == item.code) R.color.color_green else R.color.color_text))

            // divider between items only, hidden after the last one
            holder.spaceLine.visibility = if(position < language.size - 1) View.VISIBLE else View.GONE
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * These custom getters repeat findViewById on every access, and the !! throws if the
             * item layout lacks the id.
             */
            val tvLanguage get() = itemView.findViewById<TextView>(R.id.tvLanguage)!!
            val spaceLine get() = itemView.findViewById<View>(R.id.spaceLine)!!
        }
    }

}
