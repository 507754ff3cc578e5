/*
 * Reports whether this app holds usage-stats access; any app-op mode except allowed, including
 * default, counts as missing.
 */
@file:JvmName("GuardServiceKt")

package uz.englishguard

import android.app.AppOpsManager
import android.content.Context

fun Context.hasUsageAccess(): Boolean {
    val mode = getSystemService(AppOpsManager::class.java)
        .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName)
    return mode == AppOpsManager.MODE_ALLOWED
}
