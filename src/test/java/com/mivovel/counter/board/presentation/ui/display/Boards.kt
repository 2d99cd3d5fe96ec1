// Helpers of the board tests: open a board as MainActivity picks it, read what its player is handed, work its menu.
package com.mivovel.counter.board.presentation.ui.display

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import boardhost.Host
import boardservice.BoardService
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.EventQueueState
import com.mivovel.counter.board.data.model.LoginResponse
import com.mivovel.counter.board.data.model.SocketHandleState
import com.mivovel.counter.board.presentation.ui.MainActivity
import com.mivovel.counter.board.presentation.ui.auth.AuthenticationActivity
import com.mivovel.counter.board.presentation.ui.dialog.LanguageDialog
import com.mivovel.counter.board.presentation.ui.dialog.LogoutDialog
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.util.AppLocaleLocaleProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.koin.core.context.loadKoinModules
import org.koin.core.module.Module
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.koin.core.context.stopKoin
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** A board test's stand-in, and what each test leaves to stop. */
abstract class BoardTest {
    protected val service = BoardService().apply { start() }

    @After
    fun tearDown() {
        Boards.close()
        AppLocaleLocaleProvider.currentLocale = Locale("en")
        stopKoin()
        service.shutdown()
    }
}

object Boards {
    private val opened = mutableListOf<MainActivity>()

    /** Clears the boards' view models, so their sockets and tickers stop with the test. */
    fun close() {
        opened.forEach { a -> a.supportFragmentManager.fragments.forEach { it.viewModelStore.clear() } }
        opened.clear()
    }

    /** Signs in through the login form as [login]; gives MainActivity and the board it shows. */
    fun signIn(service: BoardService, login: String, network: Module = service.koinModule()): Pair<MainActivity, Fragment> {
        val activity = Host.signIn(Host.launch(service, network), service.accounts.first { it.loginName == login }) as MainActivity
        opened += activity
        return activity to activity.supportFragmentManager.findFragmentById(R.id.contentContainer)!!
    }

    /** MainActivity on a stored login of [monitorType] whose staff token the service no longer knows. */
    fun openWithStaleLogin(service: BoardService, monitorType: String, amountChannel: Int = 0): MainActivity {
        loadKoinModules(service.koinModule())
        LocalPreferences().apply {
            login = LoginResponse("stale", "board", "", "here", monitorType, amountChannel)
            boardToken = "TEST-BOARD"
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { opened += it }
    }

    /** The socket's "invalidstaff" warned, cleared the stored login and went back to the login screen. */
    fun assertLoggedOutOnInvalidStaff(activity: Activity) {
        assertTrue(Host.waitUntil { activity.isFinishing })
        assertBackAtLogin(activity)
        assertEquals("invalidstaff", ShadowToast.getTextOfLatestToast())
        assertEquals(null, LocalPreferences().login)
    }

    /** The board finished and opened the login screen; gives the intent that opens it. */
    private fun assertBackAtLogin(activity: Activity): Intent {
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity.also { assertEquals(AuthenticationActivity::class.java.name, it.component!!.className) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> liveData(fragment: Fragment, getter: String): LiveData<T> {
        val viewModel = fragment.javaClass.getDeclaredField("viewModel").apply { isAccessible = true }.get(fragment)
        return viewModel.javaClass.getMethod(getter).invoke(viewModel) as LiveData<T>
    }

    /** Waits until the board's socket is open, so that calls reach it. */
    fun awaitSocket(fragment: Fragment) =
        assertTrue(Host.waitUntil { liveData<SocketHandleState>(fragment, "getObservableSocketHandle").value == SocketHandleState.Conneted })

    /** Gives, once the board has handled its next call, the sound files it queued on its player. */
    fun soundsOfNextCall(fragment: Fragment): () -> List<String>? {
        var sounds: List<String>? = null
        liveData<EventQueueState>(fragment, "getObservableEventQueue")
            .observeForever { if (it is EventQueueState.CallingQueue) sounds = queuedSounds(fragment) }
        return { sounds }
    }

    private fun queuedSounds(fragment: Fragment): List<String> {
        val manager = (fragment.javaClass.getDeclaredField("soundManager\$delegate").apply { isAccessible = true }
            .get(fragment) as Lazy<*>).value!!
        val source = manager.javaClass.getDeclaredField("concatenatingMediaSource").apply { isAccessible = true }
            .get(manager) as ConcatenatingMediaSource
        return (0 until source.size).map {
            source.getMediaSource(it).mediaItem.playbackProperties!!.uri.path!!.substringAfter("Unzip_File/")
        }
    }

    /** Long-presses [menu] and picks the language named [name] in LanguageDialog. */
    fun pickLanguage(fragment: Fragment, menu: View, name: String) {
        awaitConfig(fragment)
        menu.performLongClick()
        val dialog = openedDialog<LanguageDialog>(fragment, "LanguageDialog")
        lateinit var item: TextView
        assertTrue(Host.waitUntil { findText(dialog.dialog!!.window!!.decorView, name)?.also { item = it } != null })
        item.performClick()
    }

    /** Long-presses [menu], taps logout and confirms it; the login screen it opens stays, with no login stored. */
    fun logout(fragment: Fragment, menu: View) {
        val activity = fragment.requireActivity()
        awaitConfig(fragment)
        menu.performLongClick()
        val dialog = openedDialog<LanguageDialog>(fragment, "LanguageDialog")
        dialog.dialog!!.findViewById<View>(R.id.tvLogout).performClick()
        val confirm = openedDialog<LogoutDialog>(fragment, "LogoutDialog")
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val form = Host.start(assertBackAtLogin(activity))
        assertTrue(Host.waitUntil { form.findViewById<Button>(R.id.btnLogin).isEnabled })
        assertFalse(Host.waitUntil(2_000) { shadowOf(form).nextStartedActivity != null })
        assertTrue(!form.isFinishing && form.findViewById<View>(R.id.editTextName).isShown)
        assertEquals(listOf(null, null), LocalPreferences().run { listOf(login, loginRequest) })
    }

    /** The loading dialog, which covers the board while a config loads, has closed. */
    private fun awaitConfig(fragment: Fragment) =
        assertTrue(Host.waitUntil { fragment.childFragmentManager.findFragmentByTag("loading_config") == null })

    private inline fun <reified T : Fragment> openedDialog(fragment: Fragment, tag: String): T {
        var found: T? = null
        assertTrue(Host.waitUntil { (fragment.childFragmentManager.findFragmentByTag(tag) as? T)?.takeIf { it.isResumed }?.also { found = it } != null })
        return found!!
    }

    private fun findText(view: View, text: String): TextView? = when {
        view is TextView && view.text.toString() == text -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }
}
