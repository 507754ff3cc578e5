/*
 * Renders a summary screen with an icon badge, a heading chosen by whether the work is complete, a
 * subtitle, and a row of three centered stat columns. The stats come from the completed set, the
 * card list and the current date. It keeps no state of its own: the caller supplies every input
 * and owns the date state.
 */
package uz.englishguard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * Reading todayState.value inside the Row ties this part to that state, so a new date recomposes
 * it and calls StudyLogic.streak again. Each stat is a label-to-text pair. With an empty completed
 * set, Bajarildi shows "0 kun", and Gaplar is the raw card count.
 */
@Composable
fun EnglishGuardSummary(complete: Boolean, completed: Set<String>, cards: List<Card>, todayState: MutableState<LocalDate>) { Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(9.dp)) { Box(Modifier.size(59.dp).background(ink, CircleShape), contentAlignment = Alignment.Center) { GuardIcon(6, lime, Modifier.size(29.dp)) }; Text(if (complete) "Barakalla!" else "Davom etamiz!", color = ink, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold); Text("Kichik qadamlar. Katta o\u2018zgarishlar.", color = ink.copy(alpha = 0.65f), fontSize = 12.sp); Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) { val today = todayState.value; listOf("Davomiylik" to "${StudyLogic.streak(completed, today)} kun", "Bajarildi" to "${completed.size} kun", "Gaplar" to cards.size.toString()).forEach { (label, value) -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) { Text(label, color = ink.copy(alpha = 0.6f), fontSize = 10.sp); Text(value, color = ink, fontSize = 21.sp, fontWeight = FontWeight.Bold) } } } } }
