// Stand-in for the Toasty library: warning toasts as plain Toasts.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {
    const val LENGTH_LONG = Toast.LENGTH_LONG

    fun warning(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)
}
