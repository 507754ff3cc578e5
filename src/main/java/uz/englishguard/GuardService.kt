/*
 * Runs as a foreground service that polls every 700 ms on the main thread, works out which app is
 * in front from usage events, and lays a full-screen overlay over chosen apps until StudyStore
 * reports today's study complete. onStartCommand starts the loop, each tick picks showGate or
 * hideGate, and overlay holds the single shown view between ticks. The service stops itself once
 * guarding is disabled or a needed permission is missing.
 */
package uz.englishguard

import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat

class GuardService : Service() {
    /**
     * Both are set in onCreate, which the system runs before onStartCommand posts the loop, so the
     * loop never reads them uninitialized.
     */
    private lateinit var store: StudyStore
    private lateinit var windows: WindowManager
    /**
     * Main-looper handler, so the loop and every overlay add or remove run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while the gate view is attached; showGate and hideGate use it to keep at
     * most one overlay.
     */
    private var overlay: View? = null
    /**
     * Package last seen resumed, or empty when none is known; kept between ticks because each tick
     * reads only new events.
     */
    private var foreground = ""
    /**
     * End time of the previous usage query; 0 means no query has run yet.
     */
    private var lastQuery = 0L
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        store = StudyStore(this)
        windows = getSystemService(WindowManager::class.java)
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notice = NotificationCompat.Builder(this, "guard")
            .setSmallIcon(R.drawable.ic_guard)
            .setContentTitle("EnglishGuard nazorati yoqilgan")
            .setContentText("Boshqarish yoki bugungi darsni bajarish uchun bosing.")
            .setContentIntent(studyIntent())
            .setOngoing(true).build()
        startForeground(1, notice)
        running = true
        // Removing first keeps repeated start commands from running several copies of the loop at
        // once.
        handler.removeCallbacks(loop)
        handler.post(loop)
        return START_STICKY
    }
    // Tracks the foreground app from usage events and covers selected apps until today's study is complete.
    private val loop = object : Runnable {
        override fun run() {
            // Any missing precondition removes the gate and stops the service, and the return
            // skips rescheduling, so the loop ends.
            if (!store.enabled || !this@GuardService.hasUsageAccess() || !Settings.canDrawOverlays(this@GuardService)) {
                hideGate(); stopSelf(); return
            }
            val power = getSystemService(PowerManager::class.java)
            val keyguard = getSystemService(KeyguardManager::class.java)
            // With the screen off or the lock screen showing, no overlay is kept, but polling
            // continues.
            if (!power.isInteractive || keyguard.isKeyguardLocked) hideGate()
            else {
                val now = System.currentTimeMillis()
                // Reads from where the last tick ended; on the first tick, or if the clock moved
                // backwards, it looks back one minute instead. Example: last tick at 10_000 and
                // now 10_700 gives a 700 ms window.
                val start = if (lastQuery != 0L && lastQuery <= now) lastQuery else now - 60_000
                val events = getSystemService(UsageStatsManager::class.java).queryEvents(start, now)
                val event = UsageEvents.Event()
                while (events != null && events.hasNextEvent()) {
                    events.getNextEvent(event)
                    // Events arrive in order, so the last resume wins; a pause clears foreground
                    // only for the same package, so a late pause of an older app leaves a newer
                    // resume intact.
                    if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) foreground = event.packageName ?: ""
                    if (event.eventType == UsageEvents.Event.ACTIVITY_PAUSED && event.packageName == foreground) foreground = ""
                }
                lastQuery = now
                // Recomputed every tick, so finishing the study or leaving a selected app removes
                // the overlay within about 700 ms.
                if (!store.isComplete() && foreground in store.selected) showGate() else hideGate()
            }
            // Only the early return above or onDestroy ends this self-rescheduling cycle.
            handler.postDelayed(this, 700)
        }
    }
    private fun showGate() {
        // The loop calls this every tick, so an attached gate must not be added twice.
        if (overlay != null) return
        val themeKey = getSharedPreferences("appearance", MODE_PRIVATE).getString("template", "amethyst")
        // Reads the same appearance preference MainActivity writes, falling back to the first
        // template when the stored key matches none.
        val template = colorTemplates.firstOrNull { it.key == themeKey } ?: colorTemplates.first()
        // Density turns the 28 dp side padding into pixels; at density 2.0 it becomes 56 px.
        val scale = resources.displayMetrics.density
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding((28 * scale).toInt(), 0, (28 * scale).toInt(), 0)
            setBackgroundColor(template.background.toArgb())
            addView(gate("Avval o‘zingiz uchun.", 30f))
            addView(gate("Bir challenge — bugungi kichik g‘alabangiz.\nBajaring va ilovalarni oching.", 18f))
            addView(Button(this@GuardService).apply {
                text = "Challenge’ni boshlash"; isAllCaps = false
                setTextColor(template.background.toArgb())
                backgroundTintList = ColorStateList.valueOf(template.accent.toArgb())
                // Removes the overlay right after opening the study screen; a later tick shows it
                // again if a selected app is in front and study is unfinished.
                setOnClickListener { startActivity(Intent(this@GuardService, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)); hideGate() }
            })
        }
        // FLAG_NOT_FOCUSABLE keeps key input going to the window beneath, while touches land on
        // the opaque full-screen gate.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.OPAQUE,
        )
        // overlay is set only after addView succeeds; a SecurityException stops the service
        // instead.
        try { windows.addView(view, params); overlay = view } catch (e: SecurityException) { stopSelf() }
    }
    /**
     * Top and bottom padding here are raw pixels, unlike the density-scaled side padding in
     * showGate.
     */
    private fun gate(value: String, size: Float) = TextView(this).apply { text = value; textSize = size; gravity = Gravity.CENTER; setTextColor(Color.rgb(239, 242, 230)); setPadding(0, 12, 0, 24) }
    /**
     * Does nothing when no overlay is attached, so callers may invoke it on every tick.
     */
    private fun hideGate() { overlay?.let(windows::removeView); overlay = null }
    /**
     * Clears running and the pending tick before removing the overlay, so no later tick can add it
     * back.
     */
    override fun onDestroy() { running = false; handler.removeCallbacks(loop); hideGate(); super.onDestroy() }
    /**
     * Volatile so other threads see the latest value; only this class can change it.
     */
    companion object { @Volatile var running = false; private set }
}

/**
 * Reports whether this app holds usage-stats access; any app-op mode except allowed, including
 * default, counts as missing.
 */
fun Context.hasUsageAccess(): Boolean {
    val mode = getSystemService(AppOpsManager::class.java)
        .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName)
    return mode == AppOpsManager.MODE_ALLOWED
}
