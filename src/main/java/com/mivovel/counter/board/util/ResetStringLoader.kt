/*
 * Gives Restring its list of locales, built from the language codes cached in LocalPreferences,
 * and falls back to a fixed set of locales when nothing is cached.
 */
package com.mivovel.counter.board.util

import com.b3nedikt.restring.Restring
import java.util.Locale

class ResetStringLoader : Restring.StringsLoader {
    override fun getLocales(): List<Locale> {
        val list = LocalPreferences().cacheLanguageWrapper.language.map { Locale(it.code) }
        // Built-in locales when no languages are cached
        return if (list.isEmpty()) {
            listOf(Locale("th"), Locale.ENGLISH, Locale("lo"), Locale.CHINESE, Locale("zh-tw"), Locale.JAPANESE)
        } else list
    }
}
