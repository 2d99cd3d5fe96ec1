// The start: runs the app in Robolectric, its host here, against the back-end stand-in.
//   mvn -B test -Dtest=BoardStart [-Dboard.login=test_normal]
package boardhost

import boardservice.BoardService
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi") // a 1920x1080 TV screen
class BoardStart {

    @Test
    fun start() {
        val service = BoardService().apply { start() }
        try {
            var screen = Host.launch(service)
            System.getProperty("board.login")?.takeIf { it.isNotEmpty() }?.let { login ->
                screen = Host.signIn(screen, service.accounts.first { it.loginName == login })
                Host.waitUntil(5_000) { false }
            }
            println("screen ${screen.javaClass.simpleName}: ${Host.visibleText(screen)}")
            val png = File("target/board-start.png")
            Host.screenshot(screen, png)
            println("screenshot ${png.absolutePath}")
        } finally {
            service.shutdown()
            stopKoin()
        }
    }
}
