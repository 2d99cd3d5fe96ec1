/*
 * Robolectric test that the running application is AppCounterBoard and that the package's launch
 * intent names AuthenticationActivity. It also checks that this screen, set up with that intent,
 * shows the version label and the sign-in form.
 */
package com.mivovel.counter.board

import android.view.View
import android.widget.TextView
import com.mivovel.counter.board.presentation.ui.auth.AuthenticationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @After
    fun tearDown() {
        // Koin's context is global to the JVM, so each test stops it and leaves none running for
        // the next test.
        stopKoin()
    }

    @Test
    fun launcherOpensTheLoginForm() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is AppCounterBoard)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(AuthenticationActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(AuthenticationActivity::class.java, launch).setup().get()

        assertEquals("V 1.1.1(1)", activity.findViewById<TextView>(R.id.tvVersion).text.toString())
        // Each of the three fields and the login button must be VISIBLE after create, start and
        // resume.
        for (id in listOf(R.id.editTextName, R.id.editTextPassword, R.id.editTextBoardToken, R.id.btnLogin)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
    }
}
