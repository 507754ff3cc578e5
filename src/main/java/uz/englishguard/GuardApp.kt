/*
 * Sets up process-wide state once the application starts: it registers the two notification
 * channels that other components post under, then schedules an hourly ReminderWorker job. The
 * guard channel id must match the one GuardService builds its foreground notification with.
 */
package uz.englishguard

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class GuardApp : Application() {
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
