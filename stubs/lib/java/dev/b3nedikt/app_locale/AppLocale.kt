// Stand-in for the app-locale library: holds the app's desired locale.
package dev.b3nedikt.app_locale

import java.util.Locale

object AppLocale {
    private var desiredLocale: Locale? = null

    fun getDesiredLocale(): Locale = desiredLocale ?: Locale.getDefault()

    fun setDesiredLocale(locale: Locale) {
        desiredLocale = locale
    }

    fun isInitial(): Boolean = desiredLocale == null
}
