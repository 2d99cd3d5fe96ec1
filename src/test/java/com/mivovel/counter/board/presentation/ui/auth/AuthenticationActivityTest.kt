package com.mivovel.counter.board.presentation.ui.auth

import android.widget.Button
import boardhost.Host
import boardservice.BoardService
import com.mivovel.counter.board.R
import com.mivovel.counter.board.util.AppLocaleLocaleProvider
import com.mivovel.counter.board.util.LocalPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AuthenticationActivityTest {

    private val service = BoardService().apply { start() }

    @After
    fun tearDown() {
        AppLocaleLocaleProvider.currentLocale = Locale("en")
        service.shutdown()
        stopKoin()
    }

    @Test
    fun languagesAreListedAndTheirStringsInstalled() {
        val activity = Host.launch(service)

        assertTrue(Host.waitUntil { activity.findViewById<Button>(R.id.btnLogin).isEnabled })
        assertEquals("English", activity.findViewById<Button>(R.id.btnLanguage).text.toString())
        assertEquals(listOf("en", "th"), LocalPreferences().cacheLanguageWrapper.language.map { it.code })
        AppLocaleLocaleProvider.currentLocale = Locale("th")
        assertEquals("เข้าสู่ระบบ", activity.getString(R.string.txt_login))
    }
}
