/*
 * Robolectric UI tests drive MainActivity through the Compose test rule. One test checks what the
 * app sets up at start: notification channels, the periodic reminder work and the home screen.
 * Another checks that a colour template chosen in settings is stored, survives recreating the
 * activity and colours the gate window that GuardService attaches. A third walks several screens
 * and comes back with back(). Each navigation step is confirmed with at(). System-service shadows
 * and stored state are set directly to reach states the screens alone can't.
 */
package uz.englishguard

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w420dp-h1000dp")
class AppShellTest {
    @get:Rule val c = createAndroidComposeRule<MainActivity>()
    private val app get() = c.activity.application
    /**
     * Takes the first clickable node in the tree as the back control; performScrollTo brings it
     * into view before the click.
     */
    private fun back() = c.onAllNodes(hasClickAction())[0].performScrollTo().performClick()
    /**
     * Passes only when the title exists and the home greeting "Salom!" is gone, so a back() that
     * jumped straight home fails here.
     */
    private fun at(title: String) = c.onNodeWithText(title).assertExists().also { c.onNodeWithText("Salom!").assertDoesNotExist() }

    @Test fun start() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Filtering the expected list means a missing channel shows up as its id absent from the
        // actual list.
        assertEquals(listOf("guard", "study"), listOf("guard", "study").filter { nm.getNotificationChannel(it) != null })
        // single() fails if the unique work "study-reminder" was enqueued zero times or more than
        // once.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("study-reminder").get().single()
        // The interval is in milliseconds: 60 × 60 × 1000 = 3,600,000, one hour.
        assertEquals(3_600_000L, work.periodicityInfo!!.repeatIntervalMillis)
        c.onNodeWithText("Salom!").assertIsDisplayed()
        c.onNodeWithText("Bugungi challenge").assertIsDisplayed()
    }

    @Test fun theme() {
        val ocean = colorTemplates.single { it.key == "ocean" }
        fun row(name: String) = c.onNodeWithText(name).performScrollTo()
        c.onNodeWithContentDescription("Sozlamalar").performClick()
        // Ametist is selected on a fresh start; choosing Okean must move the selection, not add a
        // second one.
        row("Ametist").assertIsSelected()
        row("Okean").performClick().assertIsSelected()
        row("Ametist").assertIsNotSelected()
        // The choice lands under the key "template" in the "appearance" preferences, which the
        // recreated activity reads back.
        assertEquals("ocean", app.getSharedPreferences("appearance", 0).getString("template", null))
        // A restart (new activity) reads the choice back.
        c.activityRule.scenario.recreate()
        c.onNodeWithContentDescription("Sozlamalar").performClick()
        row("Okean").assertIsSelected()
        // The gate over a selected app in front wears the same template.
        StudyStore(app).apply { enabled = true; selected = setOf("com.other") }
        // The gate needs usage-stats access, overlay permission and a resume event of a selected
        // package a second ago; the service is then created and started by hand, and idling the
        // main looper runs what it posted.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent("com.other", System.currentTimeMillis() - 1000, UsageEvents.Event.ACTIVITY_RESUMED)
        Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // single() requires exactly one LinearLayout window; its background and its third child,
        // the button, are compared with the ocean colours.
        val gate = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filterIsInstance<LinearLayout>().single()
        assertEquals(ocean.background.toArgb(), (gate.background as ColorDrawable).color)
        assertEquals(ocean.accent.toArgb(), (gate.getChildAt(2) as Button).backgroundTintList!!.defaultColor)
    }

    @Test fun backRule() {
        c.onNodeWithContentDescription("Mening hisobim").performClick()
        // Back from the account screen leads to settings, not home.
        at("Mening hisobim"); back(); at("Sozlamalar")
        c.onNodeWithText("Soddalashtirilgan", substring = true).performClick()
        // Focus mode also returns to settings, and one more back reaches home.
        at("Diqqat rejimi"); back(); at("Sozlamalar"); back()
        // With no cards and no completed days the home labels read "0 ta gap" and "0 kun
        // ketma-ket"; each opens its screen, and back returns home.
        c.onNodeWithText("0 ta gap").performScrollTo().performClick()
        at("Materiallar"); back()
        c.onNodeWithText("0 kun ketma-ket").performScrollTo().performClick()
        at("Natijalar"); back()
        c.onNodeWithText("Salom!").assertExists()
    }
}
