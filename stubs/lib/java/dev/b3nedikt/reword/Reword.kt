// Stand-in for the reword library: sets TextView text/hint from string resources so Restring's strings show.
package dev.b3nedikt.reword

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dev.b3nedikt.viewpump.InflateResult
import dev.b3nedikt.viewpump.Interceptor
import java.util.WeakHashMap

object RewordInterceptor : Interceptor {
    private const val NS = "http://schemas.android.com/apk/res/android"

    override fun intercept(chain: Interceptor.Chain): InflateResult {
        val result = chain.proceed(chain.request())
        // Only a TextView's text and hint are tracked here; the library also rewords other kinds
        // of view, such as toolbar titles.
        val view = result.view as? TextView ?: return result
        val attrs = result.attrs ?: return result
        val ids = intArrayOf(attrs.getAttributeResourceValue(NS, "text", 0), attrs.getAttributeResourceValue(NS, "hint", 0))
        if (ids[0] != 0 || ids[1] != 0) {
            Reword.ids[view] = ids
            Reword.apply(view, ids)
        }
        return result
    }
}

object Reword {
    internal val ids = WeakHashMap<View, IntArray>()

    fun reword(view: View) {
        ids[view]?.let { apply(view as TextView, it) }
        if (view is ViewGroup) for (i in 0 until view.childCount) reword(view.getChildAt(i))
    }

    internal fun apply(view: TextView, ids: IntArray) {
        val res = view.context.resources
        if (ids[0] != 0) view.text = res.getText(ids[0])
        if (ids[1] != 0) view.hint = res.getText(ids[1])
    }
}
