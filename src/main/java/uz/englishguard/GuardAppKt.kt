/*
 * Builds the shared tap action that brings MainActivity forward; request code 0 with
 * UPDATE_CURRENT makes every caller reuse one PendingIntent.
 */
@file:JvmName("GuardAppKt")

package uz.englishguard

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

fun Context.studyIntent(): PendingIntent = PendingIntent.getActivity(
    this,
    0,
    Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
)
