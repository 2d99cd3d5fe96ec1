/*
 * Builds a full-screen dialog that lists the cached languages, highlights the current one, and
 * reports a pick or a logout through callback properties the caller sets. onCreateDialog builds
 * the Dialog once, keeps it in mDialog and wires its views through findView. The inner adapter
 * reads the language list from preferences on each access. Tapping the current language does
 * nothing; tapping another passes its local name and code to onClickSelect, then dismisses the
 * dialog.
 */
package com.mivovel.counter.board.presentation.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.LanguageResponse
import com.mivovel.counter.board.util.LocalPreferences

class LanguageDialog : DialogFragment() {

    private var mDialog: Dialog? = null

    private val pref = LocalPreferences()

    var onClickLogout: (() -> Unit)? = null

    var onClickSelect: ((String, String) -> Unit)? = null

    private val language: List<LanguageResponse>
        get() = pref.cacheLanguageWrapper.language


    /**
     * This is read once when the fragment is constructed, so a language change made while this
     * fragment lives is not reflected in the highlight or in the same-language check.
     */
    private val defaultCode = pref.languageCode

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Reuses a dialog built on an earlier call, so views and listeners are wired only once per
        // fragment instance.
        if(mDialog == null){
            mDialog = context!!.let { context ->  Dialog(context, R.style.Dialog)}
            mDialog?.apply {
                setContentView(R.layout.dialog_language)
                setCanceledOnTouchOutside(true)
                window?.setGravity(Gravity.CENTER)
                window?.apply {
                    decorView?.apply { findView(this)}
                }
            }
        }
        return mDialog!!
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, after the dialog exists, and sizes its window to fill the
        // screen, centred.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setGravity(Gravity.CENTER)
    }

    private fun findView(view: View) {
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }

        // The logout callback runs before dismiss; with no callback set, the tap only closes the
        // dialog.
        view.findViewById<TextView>(R.id.tvLogout).setOnClickListener {
            onClickLogout?.invoke()
            dismiss()
        }

        view.findViewById<RecyclerView>(R.id.recyclerViewLanguage).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recyclerViewLanguage).adapter = LanguageAdapter()

        view.findViewById<TextView>(R.id.tvIpv).text = ""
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
                // Tapping the current language neither calls back nor closes the dialog.
                if(item.code != defaultCode) {
                    onClickSelect?.invoke(item.localName, item.code)
                    dismiss()
                }
            }

            // For example, when item.code equals defaultCode the row text is green; every other
            // row uses the normal text colour.
            holder.tvLanguage.setTextColor(ContextCompat.getColor(context!!, if(defaultCode == item.code) R.color.color_green else R.color.color_text))

            // divider between items only, hidden after the last one
            holder.spaceLine.visibility = if(position < language.size - 1) View.VISIBLE else View.GONE
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val tvLanguage get() = itemView.findViewById<TextView>(R.id.tvLanguage)!!
            val spaceLine get() = itemView.findViewById<View>(R.id.spaceLine)!!
        }
    }

}
