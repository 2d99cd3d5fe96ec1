/*
 * Drives the single-queue board, opened by signing in as test_stock, through a call, the language
 * menu, a config request that fails, and a stored login the service rejects. The failing-config
 * test passes its own HTTP client in through a Koin module. That lets it turn config requests into
 * failures after sign-in has already loaded the first config.
 */
package com.mivovel.counter.board.presentation.ui.display.single

import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import boardhost.Host
import com.mivovel.counter.board.presentation.ui.display.BoardTest
import com.mivovel.counter.board.R
import com.mivovel.counter.board.presentation.ui.display.Boards
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge-land")
class SingleQueueDisplayFragmentTest : BoardTest() {

    @Test
    fun showsTheCallInTheConfiguredColours() {
        val fragment = Boards.signIn(service, "test_stock").second
        assertTrue(fragment is SingleQueueDisplayFragment)
        val view = fragment.requireView()
        Boards.awaitSocket(fragment)

        // Queue B07 at counter 5 is sent to TEST-BOARD-STOCK, the board this login opens.
        service.call("TEST-BOARD-STOCK", "B07", "5")

        assertTrue(Host.waitUntil { view.findViewById<TextView>(R.id.tvQueueNumber).text.toString() == "B07" })
        assertEquals("5", view.findViewById<TextView>(R.id.tvNo).text.toString())
        // Colours are compared as packed ARGB ints, read from the card's default colour state and
        // from the number's current text colour.
        assertEquals(0xFF1565C0.toInt(), view.findViewById<CardView>(R.id.mcItemQueueParent).cardBackgroundColor.defaultColor)
        assertEquals(0xFFFFFFFF.toInt(), view.findViewById<TextView>(R.id.tvQueueNumber).currentTextColor)
        assertEquals(listOf("Branch Test Warehouse", "Queue", "Counter"),
            listOf(R.id.tvTitleStatusBar, R.id.tvTitleQueue, R.id.tvTitleNo).map { view.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun menuSwitchesLanguageAndLogsOut() {
        val fragment = Boards.signIn(service, "test_stock").second
        val menu = fragment.requireView().findViewById<ImageView>(R.id.ivCharacter)

        Boards.pickLanguage(fragment, menu, "ไทย")
        assertTrue(Host.waitUntil { fragment.requireView().findViewById<TextView>(R.id.tvTitleQueue).text.toString() == "คิว" })
        Boards.logout(fragment, menu)
    }

    @Test
    fun aConfigTheServerFailsClosesTheLoadingDialog() {
        var failConfig = false
        // Override lets this module replace the service's own client binding when signIn loads it.
        val network = module(override = true) {
            single {
                // Every request passes through this interceptor, which reads failConfig at the
                // moment the request is made, so raising the flag later takes effect.
                service.client().newBuilder().addInterceptor { chain ->
                    val asked = chain.request()
                    // an unknown path, which the stand-in answers with 404
                    chain.proceed(if (failConfig && asked.url.encodedPath.endsWith("reqMonitorDetail"))
                        asked.newBuilder().url(asked.url.toString() + "Gone").build() else asked)
                }.build()
            }
        }
        val fragment = Boards.signIn(service, "test_stock", network).second
        // The flag is raised only after sign-in, so the board's first config loads and only the
        // reload started by the language pick fails.
        failConfig = true

        Boards.pickLanguage(fragment, fragment.requireView().findViewById<ImageView>(R.id.ivCharacter), "ไทย")

        // The loading dialog must close within five seconds even though its config request failed.
        assertTrue(Host.waitUntil(5_000) { fragment.childFragmentManager.findFragmentByTag("loading_config") == null })
    }

    @Test
    fun invalidStaffLogsOut() {
        // A stock login, with the default of no channels, must take the same invalid-staff path as
        // the channel board.
        Boards.assertLoggedOutOnInvalidStaff(Boards.openWithStaleLogin(service, "stock"))
    }
}
