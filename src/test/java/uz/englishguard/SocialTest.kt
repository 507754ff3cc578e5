/*
 * Compose tests of the signed-in practice, live battle and friends screens, run against an
 * in-process StubServer. A local proxy forwards each request the app makes to StubServer and
 * records it as "METHOD URI" in seen, so tests can check query encoding and count battle polls.
 * Helper calls go straight to StubServer with a bearer token to create other accounts and act for
 * them, and signIn also logs the app itself in through CloudClient. Screen steps wait up to 60 s
 * for a text to appear.
 */
package uz.englishguard

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import uz.englishguard.stub.StubServer

// Tabs 6-8 against the stub: the app's account in MainActivity, the others driven over plain HTTP.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w420dp-h2000dp")
class SocialTest {
    /**
     * A countdown of 2 s and rounds of 3 s, so a five-round battle accepted at time t is over by t
     * + 2 + 5 × 3 = t + 17 s at the latest.
     */
    private val stub = StubServer(2_000, 3_000).start()
    private val seen = ConcurrentLinkedQueue<String>()
    // Sits between the app and the stub and notes each request the app makes.
    private val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // For each request, the method, the Authorization header and, for POST, the body go to the
        // same URI on StubServer, and its status and body come back unchanged.
        createContext("/") { ex ->
            seen += "${ex.requestMethod} ${ex.requestURI}"
            val c = URL(stub.url() + ex.requestURI).openConnection() as HttpURLConnection
            c.requestMethod = ex.requestMethod
            ex.requestHeaders.getFirst("Authorization")?.let { c.setRequestProperty("Authorization", it) }
            val body = ex.requestBody.readBytes()
            if (ex.requestMethod == "POST") { c.doOutput = true; c.outputStream.use { it.write(body) } }
            val code = c.responseCode
            // For an error status errorStream holds StubServer's JSON error, so 4xx and 5xx
            // replies reach the app with their message; on success it is null and inputStream is
            // read.
            val out = (c.errorStream ?: c.inputStream).readBytes()
            ex.sendResponseHeaders(code, out.size.toLong()); ex.responseBody.use { it.write(out) }
        }
        start()
        // Port 0 lets the OS pick a free port. The property is set while the test instance is
        // built, before the rule launches MainActivity.
        System.setProperty("englishguard.server", "http://127.0.0.1:${address.port}")
    }
    @Suppress("UNCHECKED_CAST") // the stub's word list tells the right option from the prompt
    private val words = StubServer::class.java.getDeclaredField("WORDS").apply { isAccessible = true }.get(null) as Array<Array<String>>

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun stop() { proxy.stop(0); stub.stop() }

    /**
     * Goes to StubServer directly, bypassing the proxy, so these calls never show in seen. Setting
     * doOutput makes it a POST, and without a body it stays a GET. An error status makes
     * inputStream throw, which fails the test.
     */
    private fun call(path: String, token: String, body: JSONObject? = null) = (URL(stub.url() + path).openConnection() as HttpURLConnection).run {
        setRequestProperty("Authorization", "Bearer $token")
        if (body != null) { doOutput = true; outputStream.use { it.write(body.toString().toByteArray()) } }
        JSONObject(inputStream.bufferedReader().readText())
    }
    /**
     * Registers with an 8-character password, the shortest StubServer accepts, and returns the
     * token. With save it also sets a handle and a display name, for example "botir" and "BOTIR".
     */
    private fun account(handle: String, name: String = handle.uppercase(), save: Boolean = true) =
        call("/api/auth/register", "", JSONObject().put("username", handle).put("password", "parol123")).getString("token")
            .also { if (save) call("/v1/profile", it, JSONObject().put("handle", handle).put("displayName", name)) }
    private fun signIn(handle: String, save: Boolean = true) = account(handle, save = save).also { CloudClient(compose.activity).login(handle, "parol123", false) }
    private fun social(token: String) = call("/api/social", token)
    private fun id(token: String) = social(token).getJSONObject("profile").getString("id")
    private fun befriend(t: String, u: String) = call("/v1/friends/respond", u, JSONObject().put("accept", true)
        .put("requestId", call("/v1/friends/request", t, JSONObject().put("addresseeId", id(u))).getString("id")))

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun wait(text: String) = compose.waitUntil(60_000) { has(text) }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)
    // The word whose IPA is the prompt on screen, and any other shown option.
    private fun asked() = words.first { has(it[1]) }
    private fun wrong(right: Array<String>) = words.first { it !== right && has(it[0]) }[0]
    private fun polls(id: String) = seen.count { it == "GET /api/battles/$id" }
    // A stopped poll loop sends nothing more however much time passes.
    private fun assertNoMorePolls(id: String) {
        // Takes the count, runs 4 s of compose time and half a second of real time so that any
        // request still due reaches the proxy, then requires the same count.
        val count = polls(id); compose.mainClock.advanceTimeBy(4_000); Thread.sleep(500); compose.waitForIdle()
        assertEquals(count, polls(id))
    }

    @Test fun signedOutTabsAskToSignIn() {
        for (tab in listOf("Mashqlar", "Jonli battle", "Do‘stlar")) {
            click(tab); click("Kirish / ro‘yxatdan o‘tish"); wait("Hisobga kirish")
            compose.activityRule.scenario.recreate()
        }
    }

    /**
     * alijon has no handle yet. sardor's display name mixes &, a space and ? to check how search
     * is encoded.
     */
    @Test fun friends() {
        val me = signIn("alijon", save = false); val botir = account("botir"); val sardor = account("sardor", "Sardor a&b ?")
        click("Do‘stlar"); wait("Ochiq username tanlang")
        // "AL" is under the three characters a handle needs, so Save stays off. The next input
        // makes "ALIJON", which the field shows as "alijon".
        type("Public username", "AL"); compose.onNodeWithText("Saqlash").assertIsNotEnabled()
        type("Public username", "IJON"); compose.onNodeWithText("alijon").assertExists()
        type("Ko‘rinadigan ism", "Ali Valiyev"); click("Saqlash")
        wait("Profil saqlandi."); wait("@alijon")
        // Trimmed and encoded: the server gets "a&b ?" whole and finds it in a display name.
        type("Username yoki ism", " a&b ?"); click("Qidirish"); wait("@sardor")
        // " a&b ?" is sent as q=a%26b+%3F. StubServer decodes it to "a&b ?" and finds it in the
        // lower-cased "sardor a&b ?".
        assertTrue("GET /api/social/search?q=a%26b+%3F" in seen)
        compose.onNodeWithText(" a&b ?").performTextClearance(); type("Username yoki ism", "b")
        // A single letter keeps Search disabled. "bo" has the two characters StubServer requires
        // and matches only botir, since the searcher is left out.
        compose.onNodeWithText("Qidirish").assertIsNotEnabled(); type("Username yoki ism", "o"); click("Qidirish")
        wait("@botir"); click("Do‘st bo‘lish"); wait("Taklif kutilmoqda"); wait("Do‘stingiz tasdiqlashini kutyapmiz")
        val request = social(botir).getJSONArray("incoming").getJSONObject(0)
        assertEquals("alijon", request.getJSONObject("person").getString("handle"))
        call("/v1/friends/respond", botir, JSONObject().put("requestId", request.getString("id")).put("accept", true))
        call("/v1/friends/request", sardor, JSONObject().put("addresseeId", id(me)))
        wait("Kelgan takliflar"); click("Rad etish")
        compose.waitUntil(60_000) { !has("Kelgan takliflar") }
        assertEquals(0, social(sardor).getJSONArray("outgoing").length())
        // botir, now a friend, is listed at level 1 + 0 / 100 = 1 with no wins or XP.
        wait("1-daraja · 0 g‘alaba · 0 XP")
        val friend = social(botir).getJSONArray("friends").getJSONObject(0).getJSONObject("person")
        // Seen from botir, the friend is alijon with level, wins and XP of 1, 0 and 0, joined in
        // that field order.
        assertEquals("alijon 1 0 0", listOf("handle", "level", "wins", "xp").joinToString(" ") { friend.get(it).toString() })
    }

    @Test fun liveBattle() {
        // The friendship is needed because StubServer answers 403 to a challenge sent to anyone
        // who is not an accepted friend.
        val me = signIn("alijon"); val botir = account("botir"); befriend(me, botir)
        click("Jonli battle"); wait("@botir"); click("IPA"); click("Battle’ga chaqirish"); wait("Kutilmoqda…")
        val id = social(botir).getJSONArray("battles").getJSONObject(0).getString("id")
        call("/v1/battles/respond", botir, JSONObject().put("battleId", id).put("accept", true))
        // After the 2 s countdown round 1 starts, and its timer, out of a 3 s round, reads 1, 2 or
        // 3 s.
        wait("Tayyormisiz?"); wait("SAVOL 1 / 5"); wait("IPA → so‘z"); assertTrue((1..3).any { has("$it s") })
        val right = asked(); click(right[0]); wait("Javob qabul qilindi. Keyingi savolni kuting.")
        compose.onNodeWithText(wrong(right)).assertIsNotEnabled()
        // The friend answers its current round wrongly.
        val state = call("/api/battles/$id", botir); val question = state.getJSONObject("question"); val options = question.getJSONArray("options")
        val answer = words.first { it[1] == question.getString("prompt") }[0]
        // Picks the first option index whose text is not the right word, so botir scores 0 in
        // round 1 and alijon scores 1.
        call("/api/battles/$id/answer", botir, JSONObject().put("index", state.getInt("index")).put("choice", (0..3).first { options[it] != answer }))
        // Rounds 2 to 5 go unanswered, so the battle ends on the clock 17 s after acceptance, 1 to
        // 0 for alijon.
        wait("Do‘stingiz javob berdi"); wait("G‘alaba!"); wait("@alijon   1 / 5"); wait("@botir   0 / 5")
        assertNoMorePolls(id)
        // Finishing gives both players 5 XP and the winner 20 more: alijon has 25, and botir has 5
        // at level 1.
        click("← Dashboard"); wait("Yakunlandi"); wait("25"); wait("1-daraja · 0 g‘alaba · 5 XP")
        // A declined challenge ends the waiting screen and shows as rejected.
        click("Battle’ga chaqirish"); wait("Kutilmoqda…")
        val second = social(botir).getJSONArray("battles").getJSONObject(0).getString("id")
        call("/v1/battles/respond", botir, JSONObject().put("battleId", second).put("accept", false))
        wait("Battle yakunlangan yoki taklif rad etilgan."); assertNoMorePolls(second)
        click("← Dashboard"); wait("Rad etilgan")
    }

    @Test fun practice() {
        signIn("alijon"); click("Mashqlar"); wait("Mashqni boshlash")
        listOf("IPA → so‘z", "So‘z → IPA", "Ta’rif → so‘z", "So‘z → ta’rif").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onAllNodesWithText("Mashqni boshlash")[0].performClick()
        for (round in 1..5) {
            wait("IPA → so‘z  ·  $round / 5"); val right = asked()
            // Round 1 is answered right and rounds 2 to 5 wrong, which gives the 1 / 5 result.
            click(if (round == 1) right[0] else wrong(right)); wait(if (round == 1) "To‘g‘ri!" else "To‘g‘ri javob: ${right[0]}")
        }
        wait("Mashq tugadi"); wait("1 / 5 to‘g‘ri javob"); click("Yana mashq qilish")
        wait("So‘z → ta’rif"); assertEquals(4, compose.onAllNodesWithText("Mashqni boshlash").fetchSemanticsNodes().size)
    }

    // Finished and declined battles stop polling in liveBattle; refused (403), missing (404) and signed-out (401)
    // ones keep their message, offer the way back and are not asked for again.
    @Test fun battlePollingStopsWhenRefused() {
        signIn("alijon"); val botir = account("botir"); val sardor = account("sardor"); befriend(botir, sardor)
        val other = call("/v1/battles/challenge", botir, JSONObject().put("guestId", id(sardor))).getJSONObject("battle").getString("id")
        val cloud = CloudClient(compose.activity)
        // other gives 403, since alijon plays in neither seat. "0" gives 404, since StubServer ids
        // start at 1. The last case reuses other with a token StubServer never issued, which gives
        // 401.
        for ((id, text) in listOf(other to "Bu battle sizniki emas.", "0" to "Battle topilmadi.", other to "Avval hisobga kiring.")) {
            // The token is replaced only before the last case, because the first two need a valid
            // session to reach 403 and 404. commit writes synchronously.
            if (text.startsWith("Avval")) compose.activity.getSharedPreferences("cloud", 0).edit().putString("token", "x").commit()
            compose.runOnUiThread { compose.activity.setContent { GuardTheme("amethyst") { LiveBattle(cloud, id, "", {}) } } }
            wait(text); compose.onNodeWithText("Dashboard").assertExists(); assertNoMorePolls(id)
        }
    }
}
