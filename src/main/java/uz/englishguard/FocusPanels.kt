/*
 * Panels of the focus tab (2), the home summary and the settings tab (4): the guard switch, the
 * permissions it needs, what the phone keeps with the reminder hour, and the account summary.
 * cloudErrorText at the end turns a failed cloud call into one feedback line.
 */
package uz.englishguard

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException

/**
 * Sits on the light home Surface, so every text uses the dark ink colour. The checks run in this
 * order: a running service wins, then a switched-on guard that is not running, then missing
 * permissions.
 */
@Composable
fun FocusSummary(enabled: Boolean, running: Boolean, usage: Boolean, overlay: Boolean, selected: Set<String>) {
    val status = when {
        running -> "Nazorat ishlayapti · ${selected.size} ta ilova"
        enabled -> "Nazorat yoqilgan, lekin ishlamayapti"
        !usage || !overlay -> "Ruxsatlar kerak"
        else -> "Nazorat o‘chiq"
    }
    Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Shield, null, Modifier.size(30.dp), tint = ink)
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text("Diqqat rejimi", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(status, color = ink.copy(alpha = 0.65f), fontSize = 12.sp)
        }
    }
}

/**
 * Shown on the focus tab while usage access or overlay is missing; the button opens settings (4),
 * where PermissionsPanel leads to the system screens.
 */
@Composable
fun ColumnScope.FocusWarningPanel(tab: MutableIntState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Warning, null, Modifier.size(22.dp), tint = lime)
        Text("Ruxsat yetishmayapti", Modifier.padding(start = 9.dp), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
    Text(
        "Nazorat ishlashi uchun ilovalardan foydalanish ma’lumotlari va boshqa ilovalar ustida ko‘rsatish ruxsatlari kerak.",
        color = muted,
        fontSize = 13.sp
    )
    Button({ tab.intValue = 4 }, Modifier.fillMaxWidth()) { Text("Sozlamalarga o‘tish") }
}

/**
 * The switch shows the stored flag; turning it on with a permission missing only explains what is
 * missing, because the service would stop itself on its first tick. revision is bumped either way
 * so the caller reads the store again.
 */
@Composable
fun ColumnScope.FocusSettingsPanel(
    usage: Boolean,
    overlay: Boolean,
    selected: Set<String>,
    cards: List<Card>,
    store: StudyStore,
    activity: MainActivity,
    enabled: Boolean,
    revision: MutableIntState,
    feedback: MutableState<String>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Ilovalarni bloklash", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                if (enabled) "Tanlangan ilovalar bugungi dars tugaguncha yopiladi." else "Yoqilsa, tanlangan ilovalar bugungi dars tugaguncha yopiladi.",
                color = muted,
                fontSize = 12.sp
            )
        }
        Switch(checked = enabled, onCheckedChange = { on ->
            val service = Intent(activity, GuardService::class.java)
            if (on) {
                val missing = listOfNotNull(
                    "ilovalardan foydalanish ma’lumotlari".takeIf { !usage },
                    "boshqa ilovalar ustida ko‘rsatish".takeIf { !overlay }
                )
                if (missing.isNotEmpty()) {
                    // The store is left untouched, so the switch stays off.
                    feedback.value = "Avval ${missing.joinToString(" va ")} ruxsatini bering (Sozlamalar → Ruxsatlar)."
                } else {
                    store.enabled = true
                    ContextCompat.startForegroundService(activity, service)
                    // Hints only; the guard runs anyway and picks up later choices on its next tick.
                    feedback.value = when {
                        selected.isEmpty() -> "Nazorat yoqildi. Endi bloklanadigan ilovalarni tanlang."
                        cards.isEmpty() -> "Nazorat yoqildi. Challenge uchun Materiallar bo‘limida gap qo‘shing."
                        else -> "Nazorat yoqildi."
                    }
                }
            } else {
                store.enabled = false
                activity.stopService(service)
                feedback.value = "Nazorat o‘chirildi."
            }
            revision.intValue++
        })
    }
}

/**
 * usage and overlay come from the caller, which reads them again on resume; the notification
 * state is read here, again whenever permissionRevision changes (the root bumps it on resume and
 * after the permission request). Below API 33 notifications need no runtime permission.
 */
@Composable
fun ColumnScope.PermissionsPanel(
    usage: Boolean,
    activity: MainActivity,
    overlay: Boolean,
    notice: ManagedActivityResultLauncher<String, Boolean>,
    permissionRevision: MutableIntState
) {
    val notifications = remember(permissionRevision.intValue) {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }
    PermissionRow("Ilovalardan foydalanish", "Qaysi ilova ochiqligini bilish uchun", usage) {
        activity.openSettings(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    }
    PermissionRow("Boshqa ilovalar ustida", "Tanlangan ilovani dars bilan yopish uchun", overlay) {
        activity.openSettings(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")))
    }
    PermissionRow("Bildirishnomalar", "Kunlik eslatma va nazorat belgisi uchun", notifications) {
        notice.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

@Composable
private fun PermissionRow(title: String, purpose: String, granted: Boolean, open: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(purpose, color = muted, fontSize = 11.sp)
            Text(if (granted) "Berilgan" else "Kerak", color = if (granted) lime else muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // The button stays available when granted, so the user can also revoke from the system screen.
        if (granted) OutlinedButton(open) { Text("Ochish") } else Button(open) { Text("Ruxsat berish") }
    }
}

/**
 * Some devices lack a dedicated settings screen; the general settings screen is opened instead.
 */
private fun MainActivity.openSettings(intent: Intent) {
    try { startActivity(intent) } catch (e: ActivityNotFoundException) { startActivity(Intent(Settings.ACTION_SETTINGS)) }
}

/**
 * Counts are read again when revision changes. Only .pdf files count, so an unfinished cloud
 * download (.part) is left out. The hour is what ReminderWorker compares with; it stays in 0..23.
 */
@Composable
fun ColumnScope.StoragePanel(store: StudyStore, revision: MutableIntState) {
    val context = LocalContext.current
    val counts = remember(revision.intValue) {
        Triple(
            store.cards().size,
            File(context.filesDir, "pdfs").listFiles()?.count { it.isFile && it.extension == "pdf" } ?: 0,
            store.completed().size
        )
    }
    val hour = remember(revision.intValue) { store.reminderHour }
    Text("Telefonda saqlangan", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    listOf("${counts.first} ta gap", "${counts.second} ta PDF", "${counts.third} kunlik natija").forEach { Text(it, color = muted, fontSize = 13.sp) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Eslatma soati: %02d:00".format(hour), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        OutlinedButton({ store.reminderHour = hour - 1; revision.intValue++ }, enabled = hour > 0) { Text("−") }
        OutlinedButton({ store.reminderHour = hour + 1; revision.intValue++ }, enabled = hour < 23) { Text("+") }
    }
    Text("Dars bajarilmagan kunlari shu soatdan keyin bir marta eslatiladi.", color = muted, fontSize = 11.sp)
}

/**
 * Only text; the caller's clickable Panel opens the account tab (5).
 */
@Composable
fun AccountSummaryPanel(cloud: CloudClient) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        if (cloud.signedIn) {
            Text("Hisob: ${cloud.username}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("Hisobga saqlash va sinxronlash uchun oching.", color = muted, fontSize = 12.sp)
        } else {
            Text("Hisobga kirilmagan", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("Kirish yoki yangi hisob ochish", color = muted, fontSize = 12.sp)
        }
    }
}

/**
 * CloudApiException means the server answered, so its message is shown as is. It is an
 * IOException too, so it is checked first; any other IOException means the server was not reached.
 */
fun cloudErrorText(prefix: String, error: Exception): String = when (error) {
    is CloudApiException -> "$prefix: ${error.message}"
    is IOException -> "$prefix: serverga ulanib bo‘lmadi. Internetni tekshiring."
    else -> "$prefix: ${error.message?.takeIf { it.isNotBlank() } ?: "kutilmagan xato yuz berdi."}"
}
