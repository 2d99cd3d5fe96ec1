/*
 * Exercises the sign-in screen against a local BoardService. Each test launches the screen with an
 * OkHttp client that records every path requested and can let a fault function answer or fail a
 * request first. The tests cover the language list and its installed strings, switching language,
 * and keeping the list across recreation. They also cover what signing in stores, the language and
 * colours of the board config, and flagging of blank or rejected fields. The rest cover the
 * network and JSON error dialogs, replay of a stored login or request, and the network icon.
 */
package com.mivovel.counter.board.presentation.ui.auth

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import boardhost.Host
import boardservice.BoardService
import com.mivovel.counter.board.R
import com.mivovel.counter.board.presentation.ui.MainActivity
import com.mivovel.counter.board.presentation.ui.display.standard.DisplayBoardFragment
import com.mivovel.counter.board.util.AppLocaleLocaleProvider
import com.mivovel.counter.board.util.LocalPreferences
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AuthenticationActivityTest {

    private val service = BoardService().apply { start() }
    /**
     * The account whose monitor type is normal; signing in with it opens the standard board.
     */
    private val normal = service.accounts.first { it.monitorType == "normal" }

    /** Records the paths the app asks for; [fault] may answer a request in the server's place. */
    private val paths: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Returning null lets the request through. A test replaces this before launch to answer, hold
     * or throw for chosen paths.
     */
    private var fault: (Interceptor.Chain) -> Response? = { null }
    /**
     * Overrides the OkHttpClient binding with the service's client plus an interceptor. The
     * interceptor logs each encoded path, asks fault first, and sends the request on only when
     * fault returns null.
     */
    private val network = module(override = true) {
        single {
            service.client().newBuilder().addInterceptor { chain ->
                paths += chain.request().url.encodedPath
                fault(chain) ?: chain.proceed(chain.request())
            }.build()
        }
    }

    @After
    fun tearDown() {
        // Tests change the locale provider and the change outlives the activity, so it is set back
        // to en after each test.
        AppLocaleLocaleProvider.currentLocale = Locale("en")
        stopKoin()
        service.shutdown()
    }

    /**
     * Builds an HTTP/1.1 response with the given code and JSON body for the chain's request,
     * without reaching the server.
     */
    private fun answer(chain: Interceptor.Chain, code: Int, body: String) = Response.Builder()
        .request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("stand-in fault")
        .body(body.toResponseBody("application/json".toMediaType())).build()

    private fun launch(): Activity = Host.launch(service, network)

    /**
     * Waits for the login button to be enabled; the wait's result is asserted, so a timeout fails
     * here.
     */
    private fun ready(activity: Activity) =
        assertTrue(Host.waitUntil { activity.findViewById<Button>(R.id.btnLogin).isEnabled })

    /**
     * Null when no fragment carries that tag.
     */
    private fun dialog(activity: Activity, tag: String) =
        (activity as FragmentActivity).supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun fill(activity: Activity, name: String, password: String, token: String) {
        activity.findViewById<EditText>(R.id.editTextName).setText(name)
        activity.findViewById<EditText>(R.id.editTextPassword).setText(password)
        activity.findViewById<EditText>(R.id.editTextBoardToken).setText(token)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
    }

    /** True when the field shows the fail background and icon. */
    private fun flagged(field: EditText): Boolean {
        // Index 2 of compoundDrawables is the right-hand drawable. Both it and the background must
        // come from the fail resources.
        val icon = field.compoundDrawables[2]
        return shadowOf(field.background).createdFromResId == R.drawable.shape_corners_edit_text_fail &&
            icon != null && shadowOf(icon).createdFromResId == R.drawable.ic_fail
    }

    private fun fields(activity: Activity) =
        listOf(R.id.editTextName, R.id.editTextPassword, R.id.editTextBoardToken).map { activity.findViewById<EditText>(it) }

    @Test
    fun languagesAreListedAndTheirStringsInstalled() {
        val activity = launch()

        ready(activity)
        assertEquals("English", activity.findViewById<Button>(R.id.btnLanguage).text.toString())
        // The index lists en then th, and the button shows English.
        assertEquals(listOf("en", "th"), LocalPreferences().cacheLanguageWrapper.language.map { it.code })
        // Switching the locale alone makes getString return the Thai text, so the strings file was
        // installed.
        AppLocaleLocaleProvider.currentLocale = Locale("th")
        assertEquals("เข้าสู่ระบบ", activity.getString(R.string.txt_login))
    }

    @Test
    fun aFailedLanguageIndexLeavesTheLanguageUnnamed() {
        // The language index answers 503, so nothing is cached and the button stays blank.
        fault = { chain ->
            if (chain.request().url.encodedPath.endsWith("cs_board_language.json"))
                answer(chain, 503, "")
            else null
        }
        val activity = launch()

        ready(activity)
        assertEquals("", activity.findViewById<Button>(R.id.btnLanguage).text.toString())
        assertTrue(LocalPreferences().cacheLanguageWrapper.language.isEmpty())
    }

    @Test
    fun pickingALanguageSwitchesTheScreen() {
        val activity = launch()
        ready(activity)
        // Opens the list, waits until both rows are laid out, clicks the row with the given name
        // and waits for the dialog to close.
        fun pick(name: String) {
            activity.findViewById<Button>(R.id.btnLanguage).performClick()
            Host.waitUntil { dialog(activity, "LanguageDialog")?.dialog?.isShowing == true }
            val list = dialog(activity, "LanguageDialog")!!.dialog!!.findViewById<RecyclerView>(R.id.recyclerViewLanguage)
            assertEquals(2, list.adapter!!.itemCount)
            Host.waitUntil { list.childCount == 2 }
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvLanguage) }
                .first { it.text == name }.performClick()
            assertTrue(Host.waitUntil { dialog(activity, "LanguageDialog") == null })
        }

        pick("ไทย")
        assertEquals("ไทย", activity.findViewById<Button>(R.id.btnLanguage).text.toString())
        assertEquals("เข้าสู่ระบบ", activity.findViewById<Button>(R.id.btnLogin).text.toString())
        assertEquals("th", LocalPreferences().languageCode)

        // the current language again: nothing changes
        AppLocaleLocaleProvider.currentLocale = Locale("en")
        pick("ไทย")
        assertEquals("เข้าสู่ระบบ", activity.findViewById<Button>(R.id.btnLogin).text.toString())
        // The locale stays en, so picking the stored language does not set the locale again.
        assertEquals(Locale("en"), AppLocaleLocaleProvider.currentLocale)
    }

    @Test
    fun theLanguageListStaysOpenWhenTheScreenIsRecreated() {
        // The activity is built directly with Robolectric here, so the network module is loaded by
        // hand before setup.
        loadKoinModules(network)
        val screen = Robolectric.buildActivity(AuthenticationActivity::class.java).setup()
        screen.get().findViewById<Button>(R.id.btnLanguage).performClick()
        assertTrue(Host.waitUntil { dialog(screen.get(), "LanguageDialog")?.dialog?.isShowing == true })

        screen.recreate()

        assertTrue(Host.waitUntil { dialog(screen.get(), "LanguageDialog")?.dialog?.isShowing == true })
    }

    @Test
    fun signingInStoresTheLoginAndOpensTheBoard() {
        val release = CountDownLatch(1)
        // Holds reqLogin on OkHttp's thread until the loading dialog has been seen, so the check
        // at the next step cannot miss it.
        fault = { chain -> if (chain.request().url.encodedPath.endsWith("reqLogin")) release.await(); null }
        val activity = launch()
        ready(activity)

        // Spaces around a lower-cased token still store the account's own token, as asserted
        // below.
        fill(activity, normal.loginName, normal.password, " ${normal.boardToken.lowercase()} ")
        assertTrue(Host.waitUntil { dialog(activity, "LoginLoading")?.isAdded == true })
        release.countDown()
        var next: android.content.Intent? = null
        assertTrue(Host.waitUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null })

        assertFalse(dialog(activity, "LoginLoading")?.isAdded == true)
        assertTrue(activity.isFinishing)
        val pref = LocalPreferences()
        // Token, request, login and board config are all stored by the time the activity finishes.
        assertEquals(normal.boardToken, pref.boardToken)
        assertEquals(normal.loginName, pref.loginRequest!!.login_name)
        assertNotNull(pref.login!!.token)
        assertNotNull(pref.boardConfig)
        val board = Host.start(next!!) as MainActivity
        assertTrue(Host.waitUntil {
            board.supportFragmentManager.findFragmentById(R.id.contentContainer) is DisplayBoardFragment
        })
    }

    @Test
    fun theConfigIsAskedForInTheChosenLanguage() {
        // th is stored before launch, so the sign-in request carries language_code th and the
        // config comes back with Thai queue text.
        LocalPreferences().languageCode = "th"
        val activity = launch()
        ready(activity)

        fill(activity, normal.loginName, normal.password, normal.boardToken)

        assertTrue(Host.waitUntil { LocalPreferences().boardConfig != null })
        assertEquals("th", LocalPreferences().loginRequest!!.language_code)
        assertEquals("คิว", LocalPreferences().boardConfig!!.configResponse.queueText)
    }

    @Test
    fun aConfigColourTheServerLeavesOutKeepsItsDefault() {
        // Removes the lbl_head_color pair from the monitor detail response. The config then keeps
        // #ffffff for labelHeadColor, while labelQueueColor still takes the server's #212121.
        fault = { chain ->
            if (chain.request().url.encodedPath.endsWith("reqMonitorDetail")) chain.proceed(chain.request()).let {
                it.newBuilder().body(it.body!!.string().replace("\"lbl_head_color\":\"#FFFFFF\",", "").toResponseBody()).build()
            } else null
        }
        val activity = launch()
        ready(activity)

        fill(activity, normal.loginName, normal.password, normal.boardToken)

        assertTrue(Host.waitUntil { LocalPreferences().boardConfig != null })
        assertEquals(listOf("#ffffff", "#212121"), LocalPreferences().boardConfig!!.configResponse.run { listOf(labelHeadColor, labelQueueColor) })
    }

    @Test
    fun blankFieldsAreFlaggedEachOnItsOwnAndNothingIsSent() {
        val activity = launch()
        ready(activity)
        val values = listOf(normal.loginName, normal.password, normal.boardToken)

        for (blank in 0..2) {
            // Round i fills field i with spaces only, and those spaces count as blank.
            val typed = values.mapIndexed { i, v -> if (i == blank) "   " else v }
            fill(activity, typed[0], typed[1], typed[2])
            // Waits a fixed 300 ms, since the condition is never true, so that any check has
            // settled before the fields are read.
            Host.waitUntil(300) { false }
            assertEquals(listOf(0, 1, 2).map { it == blank }, fields(activity).map { flagged(it) })
        }
        // Empty fields flag all three. Across every round no reqLogin was sent and no login
        // request was stored.
        fill(activity, "", "", "")
        assertEquals(listOf(true, true, true), fields(activity).map { flagged(it) })
        assertFalse(paths.any { it.endsWith("reqLogin") })
        assertNull(LocalPreferences().loginRequest)
    }

    @Test
    fun aRejectedFieldShowsTheLoginFailDialogAndIsFlagged() {
        val activity = launch()
        ready(activity)
        val right = listOf(normal.loginName, normal.password, normal.boardToken)

        for (wrong in 0..2) {
            // Round i appends X to field i. The server rejects it, the fail dialog appears and
            // only that field is flagged.
            val typed = right.mapIndexed { i, v -> if (i == wrong) v + "X" else v }
            fill(activity, typed[0], typed[1], typed[2])
            assertTrue(Host.waitUntil { dialog(activity, "AlertMessageDialog") != null })
            assertEquals(listOf(0, 1, 2).map { it == wrong }, fields(activity).map { flagged(it) })
            // Dismissed and waited out, so the next round's lookup finds a new dialog rather than
            // this one.
            dialog(activity, "AlertMessageDialog")!!.dismiss()
            Host.waitUntil { dialog(activity, "AlertMessageDialog") == null }
        }
        assertNull(LocalPreferences().login)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun anUnknownHostShowsTheNetworkDialog() {
        // Every request fails as if its host were unknown, the language index included, so the
        // dialog shows before any form is filled.
        fault = { chain -> throw UnknownHostException(chain.request().url.host) }
        val activity = launch()

        assertTrue(Host.waitUntil { dialog(activity, "AlertMessageDialog")?.dialog?.isShowing == true })
        val title = dialog(activity, "AlertMessageDialog")!!.dialog!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
        assertEquals(activity.getString(R.string.alert_txt_network_disconnect), title.text.toString())
    }

    @Test
    fun badJsonInAStringsFileShowsTheJsonErrorDialog() {
        // th.json comes back cut off mid-object, so parsing fails and the dialog tagged
        // json_error_dialog appears.
        fault = { chain ->
            if (chain.request().url.encodedPath.endsWith("/th.json"))
                answer(chain, 200, "{\"version_name\":\"1\",")
            else null
        }
        val activity = launch()

        assertTrue(Host.waitUntil { dialog(activity, "json_error_dialog") != null })
    }

    /** Signs in through the form, leaving the board unopened. */
    private fun signIn() {
        val activity = launch()
        ready(activity)
        fill(activity, normal.loginName, normal.password, normal.boardToken)
        assertTrue(Host.waitUntil { shadowOf(activity).nextStartedActivity != null })
    }

    @Test
    fun aStoredLoginOpensTheBoardWithoutARequest() {
        signIn()
        // The path log is cleared so only the relaunch's requests are seen.
        paths.clear()

        val again = launch()

        assertTrue(Host.waitUntil { shadowOf(again).nextStartedActivity?.component?.className == MainActivity::class.java.name })
        assertFalse(paths.any { it.endsWith("reqLogin") })
    }

    @Test
    fun aStoredRequestAloneIsReplayed() {
        signIn()
        // clear drops the stored login but keeps the login request, as the replay shows;
        // LogoutDialog's clearIncludeUsername clears both.
        LocalPreferences().clear()
        paths.clear()

        val again = launch()

        assertTrue(Host.waitUntil { shadowOf(again).nextStartedActivity?.component?.className == MainActivity::class.java.name })
        assertTrue(paths.any { it.endsWith("reqLogin") })
        // The replayed request stores a fresh login.
        assertNotNull(LocalPreferences().login)
    }

    @Test
    fun theNetworkIconFollowsTheConnectivityCheck() {
        val activity = launch()
        val icon = activity.findViewById<ImageView>(R.id.ivNetworkStatus)
        fun shown() = shadowOf(icon.drawable).createdFromResId

        // Waits a fixed 3 s while no check host answers; the icon must show offline.
        Host.waitUntil(3000) { false }
        assertEquals(R.drawable.shape_off_online, shown())

        // the check's host answers (src/test/hosts points it at this machine)
        val check = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // Every request to the check host gets 204, and the icon then turns online.
                override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(204)
            }
            start(InetAddress.getByName("127.0.0.1"), 80)
        }
        try {
            assertTrue(Host.waitUntil { shown() == R.drawable.shape_online })
        } finally {
            // Shut down even when the wait fails, which frees port 80.
            check.shutdown()
        }
    }
}
