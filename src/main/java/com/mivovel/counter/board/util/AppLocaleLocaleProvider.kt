/*
 * Adapts AppLocale to Restring's LocaleProvider. Reading or setting currentLocale and reading
 * isInitial are forwarded directly to AppLocale, so only AppLocale holds the locale state.
 */
package com.mivovel.counter.board.util

import dev.b3nedikt.app_locale.AppLocale
import dev.b3nedikt.restring.LocaleProvider
import java.util.Locale

object AppLocaleLocaleProvider : LocaleProvider {
    override var currentLocale: Locale
        get() = AppLocale.getDesiredLocale()
        set(value) {
            AppLocale.setDesiredLocale(value)
        }
    override val isInitial: Boolean
        get() = AppLocale.isInitial()
}
