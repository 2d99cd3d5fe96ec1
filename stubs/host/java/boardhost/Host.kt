// Host side of the start and the tests: runs the app as Android starts it, under Robolectric (its host
// here), against the back-end stand-in (boardservice.BoardService).
package boardhost

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import boardservice.Account
import boardservice.BoardService
import com.mivovel.counter.board.R
import org.koin.core.context.loadKoinModules
import org.koin.core.module.Module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

object Host {

    /** Runs the main looper, in step with the clock, until [done] holds or [timeoutMs] passes. */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (done()) return true
            Thread.sleep(25)
        }
        return done()
    }

    /** The launcher activity of the manifest, started on the stand-in, with the user's permissions given. */
    fun launch(service: BoardService, network: Module = service.koinModule()): Activity {
        val app = RuntimeEnvironment.getApplication()
        loadKoinModules(network)
        shadowOf(app).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
        )
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Starts the activity an intent names, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun start(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** Types the account into the login form, signs in and starts the activity the app opens. */
    fun signIn(login: Activity, account: Account): Activity {
        waitUntil { login.findViewById<Button>(R.id.btnLogin).isEnabled }
        login.findViewById<EditText>(R.id.editTextName).setText(account.loginName)
        login.findViewById<EditText>(R.id.editTextPassword).setText(account.password)
        login.findViewById<EditText>(R.id.editTextBoardToken).setText(account.boardToken)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        var next: android.content.Intent? = null
        waitUntil { shadowOf(login).nextStartedActivity?.also { next = it } != null }
        return start(next ?: error("the app opened no screen"))
    }

    /** The texts a user sees on the activity's screen. */
    fun visibleText(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
