/*
 * Robolectric tests of the account flow and CloudClient run against StubServer, which is started
 * once for the class. Its URL goes into the englishguard.server system property before each test.
 * Every test instance gets a fresh login from System.nanoTime, so accounts registered by other
 * tests don't collide. The UI tests type into the Login and Parol fields and then wait with
 * waitText, because result messages appear only after a request answers. cloudClientRules swaps in
 * a hand-built HttpServer to produce answers the stub does not give: a PDF that fails its hash,
 * and a plain 502.
 */
package uz.englishguard

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import uz.englishguard.stub.StubServer

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w420dp-h1000dp")
class CloudTest {
    /**
     * Started once, when the companion object is first touched, and shared by every test in the
     * class.
     */
    companion object { private val server = StubServer().start() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity
    private val user = "user${System.nanoTime()}"

    /**
     * Reset before each test because some tests point the property at other servers.
     */
    @Before fun pointAtStub() { System.setProperty("englishguard.server", server.url()) }

    /**
     * Waits up to 10 seconds for any node with this exact text and fails the test on timeout.
     */
    private fun waitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * performTextReplacement replaces the whole field, so text left from an earlier attempt never
     * mixes in.
     */
    private fun typeAndClick(login: String, password: String, button: String) {
        compose.onNodeWithText("Login").performTextReplacement(login)
        compose.onNodeWithText("Parol").performTextReplacement(password)
        compose.onNodeWithText(button).performClick()
    }

    @Test fun accountRegisterLogoutLoginAndServerErrors() {
        compose.onNodeWithContentDescription("Mening hisobim").performClick()
        val buttons = listOf("Kirish", "Yangi hisob ochish")
        // The password goes in first, so the disabled state can only come from the blank login.
        compose.onNodeWithText("Parol").performTextReplacement("12345678")
        buttons.forEach { compose.onNodeWithText(it).assertIsNotEnabled() } // blank login
        compose.onNodeWithText("Login").performTextReplacement(user)
        compose.onNodeWithText("Parol").performTextReplacement("1234567")
        buttons.forEach { compose.onNodeWithText(it).assertIsNotEnabled() } // 7 characters
        // A 7-character password keeps both buttons disabled and an 8-character one enables them,
        // so 8 is the minimum length.
        compose.onNodeWithText("Parol").performTextReplacement("12345678")
        buttons.forEach { compose.onNodeWithText(it).assertIsEnabled() }

        compose.onNodeWithText("Yangi hisob ochish").performClick()
        waitText("Hisob ochildi"); waitText("Salom, $user")
        compose.onNodeWithText("Akkauntdan chiqish").performClick()
        waitText("Akkaunt chiqildi")
        // A new CloudClient reads the stored sign-in, so this checks that sign-out cleared the
        // saved state, not just the screen.
        assertFalse(CloudClient(app).signedIn)

        // Registering the same login again fails with "login taken", and a wrong password gets the
        // combined login-or-password message; the right pair then signs in.
        typeAndClick(user, "12345678", "Yangi hisob ochish")
        waitText("Ochish: Bu login band.")
        typeAndClick(user, "wrong-password", "Kirish")
        waitText("Kirish: Login yoki parol noto‘g‘ri.")
        typeAndClick(user, "12345678", "Kirish")
        waitText("Tizimga kirildi"); waitText("Salom, $user")
        assertEquals(user, CloudClient(app).username)
    }

    @Test fun logoutWithTheServerGoneShowsWhyAndTheSignInForm() {
        CloudClient(app).login(user, "12345678", register = true)
        compose.onNodeWithContentDescription("Mening hisobim").performClick()
        // Starts a second stub and stops it at once, leaving a URL where nothing listens, so the
        // logout request cannot connect.
        System.setProperty("englishguard.server", StubServer().start().run { url().also { stop() } })
        compose.onNodeWithText("Akkauntdan chiqish").performClick()
        waitText("Chiqish: serverga ulanib bo‘lmadi. Internetni tekshiring.")
        // Even though the request failed, the sign-in form shows and the client counts as signed
        // out.
        compose.onNodeWithText("Hisobga kirish").assertExists()
        assertFalse(CloudClient(app).signedIn)
    }

    @Test fun saveToAccountAndGetItAllBackOnAFreshInstall() {
        val card = Card("c1", "I read every day.", "Men har kuni o‘qiyman.")
        StudyStore(app).add(listOf(card))
        // Adds one date to the completed days, which the round trip must bring back.
        StudyStore(app).mergeCompleted(setOf("2024-05-01"))
        val pdfs = File(app.filesDir, "pdfs").apply { mkdirs() }
        val bytes = ByteArray(20_000) { (it * 31).toByte() } // every byte value, \r\n included
        File(pdfs, "book.pdf").writeBytes(bytes)
        // Registers straight through the client, so the account screen opens already signed in.
        CloudClient(app).login(user, "12345678", register = true)

        compose.onNodeWithContentDescription("Mening hisobim").performClick()
        compose.onNodeWithText("Hisobga saqlash").performClick()
        waitText("Hisobingizga saqlandi")

        // A second install: this install's data is gone, then the same account signs in and saves.
        compose.onNodeWithText("Akkauntdan chiqish").performClick()
        waitText("Akkaunt chiqildi")
        // Clearing the study and cloud preferences and the pdfs folder removes the cards,
        // completed days, sign-in and saved PDFs.
        listOf("study", "cloud").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        pdfs.deleteRecursively()
        assertTrue(StudyStore(app).cards().isEmpty())
        typeAndClick(user, "12345678", "Kirish")
        waitText("Tizimga kirildi")
        // Saving from the emptied install must bring back the account's cards, days and PDF rather
        // than replace the account with nothing.
        compose.onNodeWithText("Hisobga saqlash").performClick()
        waitText("Hisobingizga saqlandi")

        assertEquals(listOf(card), StudyStore(app).cards())
        assertEquals(setOf("2024-05-01"), StudyStore(app).completed())
        // The restored file name may differ but must end in .pdf, and every one of the 20,000
        // bytes must match.
        val back = pdfs.listFiles().orEmpty().toList()
        assertEquals(1, back.size)
        assertTrue(back[0].name.endsWith(".pdf"))
        assertArrayEquals(bytes, back[0].readBytes())
    }

    @Test fun settingsSummaryShowsWhoIsSignedInAndOpensTheAccount() {
        CloudClient(app).login(user, "12345678", register = true)
        compose.onNodeWithContentDescription("Sozlamalar").performClick()
        // Settings shows a summary row with the user name; clicking it opens the account screen.
        compose.onNodeWithText("Hisob: $user").performScrollTo().performClick()
        compose.onNodeWithText("Mening hisobim").assertExists()
        compose.onNodeWithText("Salom, $user").assertExists()
        compose.onNodeWithText("Hisobga saqlash").assertExists()
    }

    @Test fun cloudClientRules() {
        // A 401 from the stub drops the stale token; its error text is the message.
        app.getSharedPreferences("cloud", 0).edit().putString("token", "stale").commit()
        // Built after the token is written, so its sync request carries "stale".
        val cloud = CloudClient(app)
        // The thrown CloudApiException carries the HTTP status and the server's error text.
        val denied = assertThrows(CloudApiException::class.java) { cloud.sync() }
        assertEquals(401, denied.status)
        assertEquals("Avval hisobga kiring.", denied.message)
        assertFalse(cloud.signedIn)

        // A small fake server counts sync batches, lists a PDF whose bytes don't match its hash,
        // and answers anything else with a status but no JSON error.
        val batches = mutableListOf<Int>()
        // Port 0 lets the system pick a free port, read back from fake.address below.
        val fake = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fake.createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val (status, out) = when (path) {
                "/api/sync" -> {
                    // synchronized because the server handles exchanges on its own thread while
                    // the test thread reads batches afterwards.
                    synchronized(batches) { batches += JSONObject(body).getJSONArray("cards").length() }
                    // Each batch gets an answer with empty card and completed lists.
                    200 to """{"cards":[],"completed":[]}"""
                }
                "/api/files" -> 200 to """[{"id":"9","hash":"${"0".repeat(64)}","name":"a.pdf"}]"""
                "/api/files/9" -> 200 to "%PDF-1.4 not the listed bytes"
                else -> 502 to "Bad gateway"
            }
            // The length passed is the byte count of the UTF-8 body, not its character count, so
            // non-ASCII text is not cut short.
            ex.sendResponseHeaders(status, out.toByteArray().size.toLong())
            ex.responseBody.use { it.write(out.toByteArray()) }
        }
        fake.start()
        try {
            System.setProperty("englishguard.server", "http://127.0.0.1:${fake.address.port}")
            // 2001 cards produce the uploads checked below, two of 1000 and one of 1, so one
            // request carries at most 1000 cards.
            StudyStore(app).add((1..2001).map { Card("id$it", "sentence $it") })
            // The PDF whose bytes fail its listed hash makes sync throw after all card batches
            // have gone out.
            val broken = assertThrows(IllegalStateException::class.java) { cloud.sync() }
            assertEquals("PDF to‘liq yuklanmadi. Qayta urinib ko‘ring.", broken.message)
            assertEquals(listOf(1000, 1000, 1), batches)
            // The failed download leaves no file in the pdfs folder.
            assertEquals(emptyList<String>(), File(app.filesDir, "pdfs").list().orEmpty().toList())

            // Unknown paths get a 502 with a plain-text body; with no JSON error to read, the
            // message is the generic one with the status.
            val plain = assertThrows(CloudApiException::class.java) { cloud.api("/api/other") }
            assertEquals(502, plain.status)
            assertEquals("Serverga ulanishda xato (502).", plain.message)
        } finally {
            // In finally, so the fake server closes even when an assertion fails.
            fake.stop(0)
        }
    }
}
