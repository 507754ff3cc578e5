/*
 * Sets up process-wide state once the application starts: it registers the two notification
 * channels that other components post under, then schedules an hourly ReminderWorker job. The
 * guard channel id must match the one GuardService builds its foreground notification with.
 * Below the class: the shared tap action, and the root composable GuardApp, which owns all screen
 * state and hands it to EnglishGuardPage.
 */
package uz.englishguard

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GuardApp : Application(), Configuration.Provider {
    // WorkManager starts on demand from here, so it works where its start-up provider never runs.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        with(getSystemService(NotificationManager::class.java)) {
            createNotificationChannel(
                NotificationChannel("guard", "Dars nazorati", NotificationManager.IMPORTANCE_LOW),
            )
            createNotificationChannel(
                NotificationChannel("study", "Dars eslatmalari", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        // KEEP leaves an already queued study-reminder job in place, so repeated launches never
        // reset its hourly schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "study-reminder",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ReminderWorker::class.java, 1, TimeUnit.HOURS).build(),
        )
    }
}

/**
 * Builds the shared tap action that brings MainActivity forward; request code 0 with
 * UPDATE_CURRENT makes every caller reuse one PendingIntent.
 */
fun Context.studyIntent(): PendingIntent = PendingIntent.getActivity(
    this,
    0,
    Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
)

/**
 * Shares its name with the Application class; the parameters tell them apart. MainActivity wraps
 * it in GuardTheme and passes the current template key and the chooser callback.
 */
@Composable
fun GuardApp(themeKey: String, changeTheme: (String) -> Unit) {
    val activity = LocalContext.current as MainActivity
    val store = remember { StudyStore(activity) }
    val cloud = remember { CloudClient(activity) }
    val scope = rememberCoroutineScope()
    val tab = remember { mutableIntStateOf(0) }
    val revision = remember { mutableIntStateOf(0) }
    val today = remember { mutableStateOf(LocalDate.now()) }
    val answer = remember { mutableStateOf("") }
    val feedback = remember { mutableStateOf("") }
    val input = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val cloudUser = remember { mutableStateOf("") }
    val cloudPassword = remember { mutableStateOf("") }
    val cloudBusy = remember { mutableStateOf(false) }
    val challengeStarted = remember { mutableStateOf(false) }
    val battleToOpen: MutableState<String?> = remember { mutableStateOf(null) }
    val permissionRevision = remember { mutableIntStateOf(0) }
    val apps = remember { mutableStateOf(emptyList<AppChoice>()) }

    // Everything read from the store is read again after any change (revision) or a new day.
    val rev = revision.intValue
    val day = today.value
    val completed = remember(rev, day) { store.completed() }
    val complete = remember(rev, day) { store.isComplete(day) }
    val progress = remember(rev, day) { store.progress(day) }
    val questions = remember(rev, day) { store.questions(day) }
    val cards = remember(rev, day) { store.cards() }
    val selected = remember(rev, day) { store.selected }
    val enabled = remember(rev, day) { store.enabled }

    // Permissions can only change outside the app, so they are read again on permissionRevision,
    // which every resume bumps. running is also read on revision and on a tab change, since the
    // service sets it only after the focus switch has bumped revision.
    val usage = remember(permissionRevision.intValue) { activity.hasUsageAccess() }
    val overlay = remember(permissionRevision.intValue) { Settings.canDrawOverlays(activity) }
    val running = remember(permissionRevision.intValue, rev, tab.intValue) { GuardService.running }

    // Coming back from system settings (or past midnight) refreshes permissions and the day;
    // setting an equal date changes nothing.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                permissionRevision.intValue++
                today.value = LocalDate.now()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // ChallengeCreator sets busy before launching; a cancelled pick (null) clears it here, an
    // import clears it itself when done.
    val pdfPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) busy.value = false
        else scope.launch { runPdfImport(activity, uri, input, feedback, revision, busy) }
    }
    // Granted or not, the answer is shown by reading the permissions again.
    val notice = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionRevision.intValue++
    }

    // User-installed launchable apps, one row per package, without this app; icons are drawn to
    // small bitmaps off the main thread.
    LaunchedEffect(Unit) {
        apps.value = withContext(Dispatchers.IO) {
            val pm = activity.packageManager
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .filter {
                    (it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0 &&
                        it.activityInfo.packageName != activity.packageName
                }
                .distinctBy { it.activityInfo.packageName }
                .map {
                    AppChoice(
                        it.loadLabel(pm).toString(),
                        it.activityInfo.packageName,
                        runCatching { it.loadIcon(pm).toBitmap(96, 96) }.getOrNull()
                    )
                }
                .sortedBy { it.label.lowercase() }
        }
    }

    Scaffold(containerColor = GuardPalette.background) { padding ->
        EnglishGuardPage(
            cloud, tab, completed, complete, progress, questions, challengeStarted, cards, usage, overlay,
            selected, battleToOpen, today, answer, store, feedback, revision, enabled, running, input,
            pdfPicker, busy, activity, apps, notice, permissionRevision,
            template = themeKey, changeTheme = changeTheme,
            cloudUser = cloudUser, cloudPassword = cloudPassword, scope = scope, cloudBusy = cloudBusy
        )(padding)
    }
}
