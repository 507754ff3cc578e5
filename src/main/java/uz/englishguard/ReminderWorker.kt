/*
 * Background WorkManager job that posts at most one study reminder a day. It reads StudyStore for
 * today's completion, the reminder hour and the last reminder date. It then posts a notification
 * whose tap action comes from studyIntent, and saves today's date so later runs that day stop
 * early.
 */
package uz.englishguard

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.LocalDateTime

class ReminderWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        val store = StudyStore(applicationContext)
        val now = LocalDateTime.now()
        // Skips when today is done, when the hour is before reminderHour (with the default 19, an
        // 18:59 run skips), or when a reminder already went out today.
        if (store.isComplete() || now.hour < store.reminderHour || store.lastReminder == now.toLocalDate().toString()) {
            return Result.success()
        }
        // On Android 13 and later, without notification permission the run ends without posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && applicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return Result.success()
        }
        val notification = NotificationCompat.Builder(applicationContext, "study")
            .setSmallIcon(R.drawable.ic_guard)
            .setContentTitle("Bugungi ingliz tili sizni kutyapti")
            .setContentText("Bir challenge bajaring va kunlik maqsadingizga yeting.")
            .setContentIntent(applicationContext.studyIntent())
            .setAutoCancel(true)
            .build()
        // A fixed id, so a new reminder replaces an earlier one still shown.
        applicationContext.getSystemService(NotificationManager::class.java).notify(2, notification)
        store.lastReminder = now.toLocalDate().toString()
        // Every path reports success, so WorkManager never retries a skipped run.
        return Result.success()
    }
}
