// Stand-in for the restring library: keeps strings per language and serves them through wrapped Resources.
package dev.b3nedikt.restring

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import java.util.Locale

interface LocaleProvider {
    var currentLocale: Locale
    val isInitial: Boolean
}

object Restring {
    private val strings = HashMap<String, MutableMap<String, CharSequence>>()
    private var localeProvider: LocaleProvider? = null

    fun init(context: Context) {}

    fun setLocaleProvider(provider: LocaleProvider) {
        localeProvider = provider
    }

    fun putStrings(locale: Locale, strings: Map<String, CharSequence>) {
        this.strings.getOrPut(locale.language) { HashMap() }.putAll(strings)
    }

    fun wrapContext(base: Context): Context = object : ContextWrapper(base) {
        private val res by lazy { RestringResources(base.resources, base.classLoader) }
        override fun getResources(): Resources = res
    }

    internal fun text(res: Resources, id: Int): CharSequence? {
        val map = strings[localeProvider?.currentLocale?.language ?: return null] ?: return null
        return map[runCatching { res.getResourceEntryName(id) }.getOrNull() ?: return null]
    }
}

// Shares the base's ResourcesImpl and class loader, so drawables inflate as they do through the base.
private class RestringResources(private val base: Resources, loader: ClassLoader) : Resources(loader) {
    init {
        impl = base.impl
    }

    /**
     * Only text and string lookups go through Restring here; plurals and string arrays always come
     * from the base resources, unlike the library, which also serves replaced ones for those.
     */
    override fun getText(id: Int): CharSequence = Restring.text(base, id) ?: base.getText(id)
    override fun getText(id: Int, def: CharSequence?): CharSequence? = Restring.text(base, id) ?: base.getText(id, def)
    override fun getString(id: Int): String = getText(id).toString()
    override fun getString(id: Int, vararg formatArgs: Any?): String =
        String.format(configuration.locales[0], getString(id), *formatArgs)
}
