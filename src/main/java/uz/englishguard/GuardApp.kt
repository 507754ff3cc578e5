/*
 * Sets up process-wide state once the application starts: it registers the two notification
 * channels that other components post under, then schedules an hourly ReminderWorker job. The
 * guard channel id must match the one GuardService builds its foreground notification with.
 */
package uz.englishguard

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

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
