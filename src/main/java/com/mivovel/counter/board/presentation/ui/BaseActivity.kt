package com.mivovel.counter.board.presentation.ui

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.ViewPumpAppCompatDelegate
import com.mivovel.counter.board.util.AppLocaleLocaleProvider
import com.mivovel.counter.board.util.LocalPreferences
import dev.b3nedikt.restring.Restring
import dev.b3nedikt.reword.Reword
import java.util.Locale

/**
 * Every screen's base: its resources come through Restring and its views through ViewPump, so the
 * downloaded strings of the current language show.
 */
open class BaseActivity : AppCompatActivity() {

    val localPref = LocalPreferences()

    private val appCompatDelegate: AppCompatDelegate by lazy {
        ViewPumpAppCompatDelegate(super.getDelegate(), this) { Restring.wrapContext(it) }
    }

    override fun getDelegate(): AppCompatDelegate = appCompatDelegate

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Restring.wrapContext(newBase))
    }

    /**
     * Stores the language, makes it the app's locale and re-words the views on screen.
     */
    fun setLanguage(languageCode: String) {
        localPref.languageCode = languageCode
        AppLocaleLocaleProvider.currentLocale = Locale(languageCode)
        Reword.reword(window.decorView)
    }
}
