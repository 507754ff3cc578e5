package uz.englishguard

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uz.englishguard.stub.StubServer

/**
 * The start, not a test (its name keeps it out of `mvn test`): Robolectric is the app's host. The
 * stub server runs on 127.0.0.1 and CloudClient is pointed at it before GuardApp and MainActivity
 * are created; the home screen's texts are printed and its picture goes to target/home.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h1000dp")
class AppStart {
    companion object {
        private val server = StubServer().start().also { System.setProperty("englishguard.server", it.url()) }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @org.junit.Test fun start() {
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("EnglishGuard (server ${server.url()}):\n" + texts.joinToString("\n") { "  $it" })
        val view = compose.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/home.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/home.png")
    }
}
