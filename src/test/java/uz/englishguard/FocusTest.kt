/*
 * Robolectric tests cover focus mode: listing and selecting launchable apps, starting and stopping
 * GuardService, and the full-screen gate it attaches over a selected app. They also cover the
 * permission screens and ReminderWorker's daily notification. An empty Compose rule is used and
 * launch() starts MainActivity itself, so each test can first set permissions, selected apps and
 * StudyStore values. Usage events go to the shadow UsageStatsManager, and the main looper is
 * advanced two seconds at a time so the service can react. gate() then reads the window manager to
 * tell whether the gate view is attached.
 */
package uz.englishguard

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.*
import android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED
import android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED
import android.app.usage.UsageStatsManager
import android.content.*
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle.State
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h1000dp")
class FocusTest {
    /**
     * Empty rule: it finds the Compose content of whichever activity launch() starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Reads and writes the stored state that the screens and the service react to in these tests.
     */
    private val store = StudyStore(app)
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private lateinit var screen: ActivityScenario<MainActivity>
    /**
     * The single toggleable node with the Switch role, the focus on/off switch; onNode fails if
     * more than one matches.
     */
    private val switch get() = compose.onNode(isToggleable() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))

    /**
     * Only tests that called launch() have a scenario to close.
     */
    @After fun close() { if (::screen.isInitialized) screen.close() }

    /**
     * Grants or resets usage access through AppOps and overlay permission through ShadowSettings
     * together, as the focus switch and the gate need both.
     */
    private fun grant(on: Boolean) {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_DEFAULT)
        ShadowSettings.setCanDrawOverlays(on)
    }
    private fun tap(node: SemanticsMatcher) = compose.onNode(node).performScrollTo().performClick()
    /**
     * The matcher is clicked once the activity is up; hasText("Diqqat rejimi") opens the focus tab
     * from home.
     */
    private fun launch(tab: SemanticsMatcher) { screen = ActivityScenario.launch(MainActivity::class.java); tap(tab) }
    /**
     * idleFor advances the looper clock by two seconds and runs everything posted within that
     * time.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    // Usage events a millisecond apart, in order; the loop runs once the real clock is past them.
    private fun events(vararg e: Pair<String, Int>) {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // Event i is stamped now + i ms; sleeping 9 ms puts the real clock past the last of them
        // before tick() runs.
        e.forEachIndexed { i, (pkg, type) -> usage.addEvent(pkg, System.currentTimeMillis() + i, type) }; Thread.sleep(9); tick()
    }
    // The "Challenge’ni boshlash" button of the full-screen gate, while one is attached.
    private fun gate() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .firstNotNullOfOrNull { (it as? LinearLayout)?.getChildAt(2) as? Button }
    /**
     * Class name of the component an intent targets, or null when there is no intent or no
     * component.
     */
    private fun cls(i: Intent?) = i?.component?.className
    /**
     * Runs the worker's doWork directly, with no WorkManager scheduling.
     */
    private fun remind() = TestListenableWorkerBuilder.from(app, ReminderWorker::class.java).build().doWork()
    /**
     * Installs a launcher app: package info, a MAIN/LAUNCHER activity and a red icon; the flags
     * decide whether it counts as a system app.
     */
    private fun install(pkg: String, label: String, flags: Int) {
        val pm = shadowOf(app.packageManager)
        val ai = ApplicationInfo().also { it.packageName = pkg; it.flags = flags; it.nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().also { it.packageName = pkg; it.applicationInfo = ai })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main).applicationInfo = ai
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        pm.setUnbadgedApplicationIcon(pkg, ColorDrawable(Color.RED))
    }

    @Test fun focusTabListsUserAppsTogglesThemAndWarns() {
        // Game is a user app and Sys carries FLAG_SYSTEM; only Game may be listed, never Sys or
        // the app itself.
        install("com.game", "Game", 0); install("com.android.sys", "Sys", ApplicationInfo.FLAG_SYSTEM)
        grant(false); launch(hasText("Diqqat rejimi"))
        // The list fills after launch, so the test waits up to 5 s for the row.
        compose.waitUntil(5000) { compose.onAllNodesWithText("Game").fetchSemanticsNodes().isNotEmpty() }
        listOf("Sys", "EnglishGuard").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        val row = compose.onNodeWithText("Game").performScrollTo()
        // Its red icon is drawn in the row.
        val r = row.fetchSemanticsNode().boundsInWindow
        screen.onActivity { a ->
            val v = a.window.decorView; val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888); v.draw(Canvas(shot))
            // Scans the row's bounds in a drawn bitmap for any pixel of exactly Color.RED, the
            // icon install() gave.
            assertTrue((r.left.toInt() until r.right.toInt()).any { x -> (r.top.toInt() until r.bottom.toInt()).any { shot.getPixel(x, it) == Color.RED } })
        }
        // Each click of the row toggles the package in store.selected and updates the count label.
        row.performClick().assertIsOn(); assertEquals(setOf("com.game"), store.selected)
        compose.onNodeWithText("1 ta tanlandi").assertExists()
        row.performClick().assertIsOff(); assertTrue(store.selected.isEmpty())
        // Without usage access and overlay the switch only says why.
        switch.performClick().assertIsOff()
        compose.onNodeWithText("Avval ilovalardan foydalanish ma’lumotlari va boshqa ilovalar ustida ko‘rsatish ruxsatini", true).assertExists()
        // No service was started and enabled stayed false.
        assertNull(shadowOf(app).nextStartedService); assertFalse(store.enabled)
        // The settings screen is recognized by its "Ruxsatlar" section.
        tap(hasText("Sozlamalarga o‘tish")); compose.onNodeWithText("Ruxsatlar").assertExists()
    }

    @Test fun guardCoversSelectedAppUntilDayIsDone() {
        grant(true); store.selected = setOf("com.game")
        launch(hasText("Diqqat rejimi"))
        // With both permissions the switch turns on, stores enabled and starts GuardService.
        switch.performClick().assertIsOn(); assertTrue(store.enabled)
        val start = shadowOf(app).nextStartedService; assertEquals(GuardService::class.java.name, cls(start))
        // The service is built from the very intent the switch sent.
        val guard = Robolectric.buildService(GuardService::class.java, start).create().startCommand(0, 1)
        val note = shadowOf(guard.get()).lastForegroundNotification
        assertEquals("EnglishGuard nazorati yoqilgan", note.extras.getString(Notification.EXTRA_TITLE))
        // Back home (focus -> settings -> home) the card shows it running.
        repeat(2) { compose.onAllNodes(hasClickAction())[0].performClick() }
        tap(hasText("Nazorat ishlayapti · 1 ta ilova")) // and back to the focus tab
        // A resume of the selected app attaches the gate; a resume of another package removes it.
        events("com.game" to ACTIVITY_RESUMED); assertNotNull(gate())
        events("com.launcher" to ACTIVITY_RESUMED); assertNull(gate())
        // The gate's button removes the gate and starts MainActivity.
        events("com.game" to ACTIVITY_RESUMED); gate()!!.performClick(); assertNull(gate())
        assertEquals(MainActivity::class.java.name, cls(shadowOf(app).nextStartedActivity))
        // Two seconds later the game is still the newest resume, so the gate comes back.
        tick(); assertNotNull(gate())
        // Once today is marked completed, the next tick lifts the gate.
        store.mergeCompleted(setOf(LocalDate.now().toString())); tick(); assertNull(gate())
        // Switching off stops the service from outside, and after one more tick the service has
        // also stopped itself.
        switch.performClick().assertIsOff()
        assertEquals(GuardService::class.java.name, cls(shadowOf(app).nextStoppedService))
        tick(); assertTrue(shadowOf(guard.get()).isStoppedBySelf)
        guard.destroy()
    }

    @Test fun permissionsOpenSettingsAskAndReReadOnReturn() {
        grant(false); launch(hasContentDescription("Sozlamalar"))
        // Three "Ruxsat berish" buttons, in order: usage access, overlay, notifications.
        val asks = compose.onAllNodesWithText("Ruxsat berish")
        asks[0].performScrollTo().performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        asks[1].performScrollTo().performClick()
        // The overlay request names this package in its data URI.
        assertEquals("package:uz.englishguard", shadowOf(app).nextStartedActivity.also { assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action) }.dataString)
        asks[2].performScrollTo().performClick()
        // The notification permission is requested at runtime instead of through a settings
        // screen.
        screen.onActivity { assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions) }
        compose.onAllNodesWithText("Kerak").assertCountEquals(3)
        grant(true); shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Passing through STARTED back to RESUMED makes the screen read the permissions again, so
        // all three rows turn from Kerak to Berilgan.
        screen.moveToState(State.STARTED).moveToState(State.RESUMED)
        compose.onAllNodesWithText("Berilgan").assertCountEquals(3)
    }

    @Test fun reminderHourIsSetAndWorkerReminds() {
        launch(hasContentDescription("Sozlamalar"))
        // One + gives 20, so the starting hour is 19; two − presses then give 18.
        tap(hasText("+")); compose.onNodeWithText("Eslatma soati: 20:00").assertExists(); assertEquals(20, store.reminderHour)
        tap(hasText("−")); tap(hasText("−")); assertEquals(18, store.reminderHour)
        // The hour set to the current one plus the granted permission meet every condition, so
        // exactly one notification posts.
        store.reminderHour = LocalDateTime.now().hour; shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        remind()
        val note = notices.single()
        assertEquals("study" to "Bugungi ingliz tili sizni kutyapti", note.channelId to note.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, cls(shadowOf(note.contentIntent).savedIntent))
        // lastReminder records today; the skip test shows this blocks a second reminder on the
        // same day.
        assertEquals(LocalDate.now().toString(), store.lastReminder)
    }

    @Test fun loopKeepsNewestResumeAndHidesOnLockedScreen() {
        // The service starts directly, with both permissions, enabled and a selected app already
        // in place.
        grant(true); store.enabled = true; store.selected = setOf("com.game")
        val guard = Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // Another package's pause after the game's resume does not count; the game's resume is
        // still the newest, so the gate shows.
        events("com.game" to ACTIVITY_RESUMED, "com.other" to ACTIVITY_PAUSED); assertNotNull(gate())
        // The game's own pause removes the gate.
        events("com.game" to ACTIVITY_PAUSED); assertNull(gate())
        // A locked keyguard or a non-interactive screen hides the gate, and it returns once each
        // is cleared.
        events("com.game" to ACTIVITY_RESUMED); keyguard.setKeyguardLocked(true); tick(); assertNull(gate())
        keyguard.setKeyguardLocked(false); tick(); assertNotNull(gate())
        power.setIsInteractive(false); tick(); assertNull(gate())
        power.setIsInteractive(true); tick(); assertNotNull(gate())
        // A permission taken back removes the gate and ends the service.
        ShadowSettings.setCanDrawOverlays(false); tick(); assertNull(gate()); assertTrue(shadowOf(guard.get()).isStoppedBySelf)
        guard.destroy()
    }

    @Test fun reminderSkipsBeforeHourNoPermissionRemindedOrDone() {
        // One condition at a time fails.
        val today = LocalDate.now().toString()
        // An hour one above the current one is not reached yet, so nothing posts.
        store.reminderHour = LocalDateTime.now().hour + 1; shadowOf(app).grantPermissions(POST_NOTIFICATIONS); remind(); assertTrue(notices.isEmpty())
        // Without the permission nothing posts, and lastReminder stays empty.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS); store.reminderHour = 0; remind()
        assertTrue(notices.isEmpty()); assertEquals("", store.lastReminder)
        // Already reminded today: nothing posts.
        store.lastReminder = today; shadowOf(app).grantPermissions(POST_NOTIFICATIONS); remind(); assertTrue(notices.isEmpty())
        // Today already completed: nothing posts, even with lastReminder cleared.
        store.mergeCompleted(setOf(today)); store.lastReminder = ""; remind(); assertTrue(notices.isEmpty())
    }
}
