/*
 * Builds the app's single scrolling Compose screen and picks its content from the integer in tab,
 * which must stay in 0 to 8. Plain parameters are snapshots fixed when the page is built, while
 * the MutableState holders are read inside invoke, so Compose recomposes when they change, and are
 * also written here. Navigation only assigns tab.intValue, and every tab except 0 gets a header
 * with a back button and a title. Changes go through store and are signalled by incrementing
 * revision, which also keys the remembered PDF list. Feedback appears inline on tab 1 and in a
 * bottom panel on every other tab.
 */
package uz.englishguard

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one of nine screens chosen by tab (0 to 8). Most parameters are values
 * captured when the page is built, while the MutableState ones are read and written directly here.
 */
class EnglishGuardPage(private val cloud: CloudClient, private val tab: MutableIntState, private val completed: Set<String>, private val complete: Boolean, private val progress: Int, private val questions: List<Question>, private val challengeStarted: MutableState<Boolean>, private val cards: List<Card>, private val usage: Boolean, private val overlay: Boolean, private val selected: Set<String>, private val battleToOpen: MutableState<String?>, private val today: MutableState<LocalDate>, private val answer: MutableState<String>, private val store: StudyStore, private val feedback: MutableState<String>, private val revision: MutableIntState, private val enabled: Boolean, private val running: Boolean, private val input: MutableState<String>, private val pdfPicker: ManagedActivityResultLauncher<Array<String>, Uri?>, private val busy: MutableState<Boolean>, private val activity: MainActivity, private val apps: MutableState<List<AppChoice>>, private val notice: ManagedActivityResultLauncher<String, Boolean>, private val permissionRevision: MutableIntState, private val template: String, private val changeTheme: (String) -> Unit, private val cloudUser: MutableState<String>, private val cloudPassword: MutableState<String>, private val scope: CoroutineScope, private val cloudBusy: MutableState<Boolean>) {

    /**
     * Callable like a composable function, so callers pass padding straight in; every branch below
     * draws into the one scrolling column, and only the active tab's content is composed.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The outer padding is applied before verticalScroll, so the inset stays fixed while the
        // content scrolls; the horizontal 20dp is applied inside the scrolling area.
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Tab 0 has no back button: the greeting's first callback opens tab 5 and its second
            // opens tab 4; every other tab gets the header row built here.
            if(tab.intValue == 0) TopGreeting(cloud.username,{tab.intValue=5},{tab.intValue=4}) else Row(
                Modifier.fillMaxWidth().padding(top=14.dp,bottom=9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back goes to tab 4 from tabs 5 and 2 and to tab 0 from anything else, so focus
                // mode (2) returns to 4 even when it was opened from the card on tab 0.
                IconButton(
                    { tab.intValue = if (tab.intValue == 5 || tab.intValue == 2) 4 else 0 },
                    Modifier.size(38.dp).background(Color.White.copy(.06f), CircleShape)
                ) { GuardIcon(1, Color.White) }
                // Tab indices follow the order of these titles.
                val titles = listOf(
                    "Bugun",
                    "Materiallar",
                    "Diqqat rejimi",
                    "Natijalar",
                    "Sozlamalar",
                    "Mening hisobim",
                    "Jonli battle",
                    "Do‘stlar",
                    "Mashqlar"
                )
                // Indexing the titles list throws for any tab value outside 0 to 8, so every
                // assignment to tab must keep that range.
                Text(
                    titles[tab.intValue],
                    Modifier.weight(1f).padding(start = 12.dp),
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold
                )
                // The card count badge shows on the materials tab only; with 12 cards it reads "12
                // ta".
                if (tab.intValue == 1) Text(
                    "${cards.size} ta",
                    color = lime,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            when (tab.intValue) {
                0 -> {
                    // When today is not complete the shown streak adds one, so a streak of 3
                    // displays as 4 until the day is done; after completion it shows 3 unchanged.
                    DailyHero(
                        StudyLogic.streak(completed, today.value) + if (complete) 0 else 1,
                        progress,
                        questions.size,
                        complete
                    ) {
                        // The hero button opens results once the day is complete, sends the user
                        // to materials when there is nothing to ask, and only otherwise starts the
                        // challenge.
                        when {
                            complete -> tab.intValue = 3
                            questions.isEmpty() -> tab.intValue = 1
                            else -> challengeStarted.value = true
                        }
                    }
                    // All three conditions are needed: challengeStarted can still be true after
                    // completion or after the questions run out, and the panel must not show then.
                    if (challengeStarted.value && !complete && questions.isNotEmpty()) {
                        // getOrNull covers progress equal to the question count, for example
                        // progress 5 with 5 questions, which yields null and draws no panel
                        // instead of throwing.
                        val question =
                            questions.getOrNull(progress)
                        if (question != null) Panel {
                            // A fresh PanelContent is built on each recomposition and invoked at
                            // once with the Panel content receiver; the shared state holders it
                            // gets are how its answers advance progress and feedback.
                            PanelContent(
                                question,
                                answer,
                                store,
                                progress,
                                questions,
                                challengeStarted,
                                today,
                                feedback,
                                revision
                            )(this)
                        }
                    }
                    SectionHeading("Bilimni sinab ko‘ring")
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Opens the practice screen (tab 8); the outlined button next to it opens
                        // live battles (tab 6).
                        Button({ tab.intValue = 8 }, Modifier.weight(1f)) {
                            ChallengeButtonLabel()
                        }
                        OutlinedButton({ tab.intValue = 6 }, Modifier.weight(1f)) {
                            ProgressButtonLabel()
                        }
                    }
                    // Friends (tab 7) has no other way in from the screens.
                    OutlinedButton({ tab.intValue = 7 }, Modifier.fillMaxWidth()) { Text("Do‘stlar") }
                    // Uses the same completed set as the streak, so the week strip and the hero
                    // count agree.
                    WeekProgress(today.value, completed)
                    // The whole card is clickable and leads to focus mode (tab 2); FocusSummary
                    // only displays the current flags and selection.
                    Surface(
                        Modifier.fillMaxWidth().clickable { tab.intValue = 2 },
                        RoundedCornerShape(23.dp),
                        Color(0xFFE1E3D4)
                    ) {
                        FocusSummary(
                            enabled,
                            running,
                            usage,
                            overlay,
                            selected
                        )
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Materials (tab 1) and, in the second button, results (tab 3) share the
                        // row at equal weight.
                        OutlinedButton(
                            { tab.intValue = 1 },
                            Modifier.weight(1f),
                            contentPadding = PaddingValues(horizontal = 8.dp)
                        ) { ChallengeCardsLabel(cards) }
                        OutlinedButton(
                            { tab.intValue = 3 },
                            Modifier.weight(1f),
                            contentPadding = PaddingValues(horizontal = 8.dp)
                        ) { ProgressLabel(completed, today) }
                    }
                }
                1 -> {
                    Text("O‘rganganlaringizdan yangi challenge tuzing.", color = muted)
                    Panel {
                        ChallengeCreator(
                            input,
                            store,
                            pdfPicker,
                            busy,
                            feedback,
                            revision
                        )
                    }
                    // Tab 1 shows feedback inline here, and the bottom panel skips tab 1 so the
                    // message is not shown twice.
                    if (feedback.value.isNotBlank()) Text(
                        feedback.value,
                        color = MaterialTheme.colorScheme.primary
                    )
                    // The file list is cached until revision changes, so a PDF saved without
                    // incrementing revision stays hidden until the next change.
                    val pdfs =
                        remember(revision.intValue) {
                            // listFiles returns null when the pdfs folder does not exist yet,
                            // which falls back to an empty list; files are sorted newest first by
                            // modification time.
                            File(
                                activity.filesDir,
                                "pdfs"
                            )
                                .listFiles()?.sortedByDescending { it.lastModified() } ?: emptyList()
                        }
                    if (pdfs.isNotEmpty()) Panel {
                        PdfListPanel(
                            pdfs,
                            activity,
                            feedback
                        )
                    }
                    // Shows at most 50 cards in reverse order: with 120 cards, the ones at indices
                    // 119 down to 70 appear, starting with the last.
                    cards.takeLast(50).reversed().forEach { card -> Panel { CardPanel(card) } }
                    // Only the display is limited; the note tells the user that every card still
                    // takes part in the challenge.
                    if (cards.size > 50) Text("Oxirgi 50 ta gap ko‘rsatilmoqda. Barcha gaplar challenge’da qatnashadi.")
                }

                2 -> {
                    // The warning appears when either the usage or the overlay permission is
                    // missing, not only when both are.
                    if (!usage || !overlay) Panel { FocusWarningPanel(tab) }
                    Panel {
                        FocusSettingsPanel(
                            usage,
                            overlay,
                            selected,
                            cards,
                            store,
                            activity,
                            enabled,
                            revision,
                            feedback
                        )
                    }
                    SectionHeading("Ilovalarni tanlang", "${selected.size} ta tanlandi")
                    // An empty apps list leaves only this message under the heading.
                    if (apps.value.isEmpty()) Text("Tanlash uchun foydalanuvchi o‘rnatgan ilova topilmadi.")
                    apps.value.forEach { choice ->
                        val isSelected =
                            choice.packageName in selected
                        val background =
                            if (isSelected) lime.copy(
                                .12f
                            ) else glass.copy(.8f)
                        // Toggling writes a new set to store built from the selected snapshot
                        // taken at construction and then increments revision; isSelected and the
                        // colours come from that snapshot, so the row changes only once the page
                        // is rebuilt with the new set.
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
                                .background(background)
                                .toggleable(
                                    isSelected,
                                    role = Role.Checkbox,
                                    onValueChange = {
                                        store.selected =
                                            if (it) selected + choice.packageName else selected - choice.packageName
                                        ; revision.intValue++
                                    })
                                .padding(13.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            val icon = choice.icon
                            // Apps without an icon get a placeholder box of the same 41dp size, so
                            // the rows stay aligned.
                            if (icon != null) Image(
                                icon.asImageBitmap(), null, Modifier.size(41.dp)
                                    .clip(RoundedCornerShape(13.dp))
                            ) else Box(
                                Modifier.size(41.dp).background(
                                    Color.White.copy(
                                        .08f
                                    ), RoundedCornerShape(13.dp)
                                ), contentAlignment = Alignment.Center
                            ) { GuardIcon(2, lime) }
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                Text(choice.label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Text(
                                    if (isSelected) "Dars tugaguncha bloklanadi" else "Nazoratga qo‘shish",
                                    color = muted,
                                    fontSize = 11.sp
                                )
                            }
                            Box(
                                Modifier.size(28.dp).clip(
                                    CircleShape
                                ).background(if (isSelected) lime else Color.White.copy(.05f)), contentAlignment = Alignment.Center
                            ) {
                                // The check mark is drawn only for selected apps; unselected ones
                                // keep the empty faint circle.
                                if (isSelected) GuardIcon(
                                    6,
                                    ink,
                                    Modifier.size(16.dp)
                                )
                            }
                        }
                    }
                }

                3 -> {
                    // EnglishGuardSummary gets the raw completed set and today's date rather than a
                    // precomputed streak.
                    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(28.dp), color=lime){EnglishGuardSummary(complete,completed,cards,today)}
                    // Same week strip as on tab 0, fed from the same completed set and date.
                    WeekProgress(today.value,completed)
                    SectionHeading("Darslar tarixi","Oxirgi 14 kun")
                    // The history panel is given the whole completed set and today's date.
                    Panel{HistoryListPanel(completed,today)}
                }

                4 -> {
                    SectionHeading("Diqqat va ruxsatlar")
                    // Tapping the focus description opens tab 2, whose back button returns here.
                    Panel(modifier = Modifier.clickable { tab.intValue = 2 }) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(9.dp)
                        ) {
                            Text(
                                "Soddalashtirilgan diqqat rejimi: bitta kunlik challenge yaratiladi, nazorat hissasiz davom etadi.",
                                Modifier.weight(1f)
                            )
                        }
                    }
                    SectionHeading("Hisob")
                    // Tapping the account summary opens tab 5, whose back button also returns to
                    // this tab.
                    Panel(modifier = Modifier.clickable { tab.intValue = 5 }) {
                        AccountSummaryPanel(cloud)
                    }
                    SectionHeading("Ruxsatlar")
                    // PermissionsPanel gets both launchers' context and permissionRevision, so a
                    // permission change can be signalled apart from data changes.
                    Panel {
                        PermissionsPanel(
                            usage,
                            activity,
                            overlay,
                            notice,
                            permissionRevision
                        )
                    }
                    // Storage actions signal through the same revision counter that refreshes
                    // cards and the PDF list.
                    Panel { StoragePanel(store, revision) }
                    SectionHeading("Ko‘rinish")
                    // Theme changes go out through the changeTheme callback and are not stored by
                    // this page.
                    Panel { ThemePanel(template, changeTheme) }
                    Text(
                        "EnglishGuard · 0.5.1",
                        color = muted,
                        fontSize = 12.sp,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    )
                }
                // The account tab passes scope and cloudBusy along, so sign-in work can run
                // outside composition and report while it is busy.
                5 -> {
                    Text("Barcha bilimlaringiz — bitta hisobda.", color = muted)
                    Panel {
                        CloudAccountPanel(
                            cloud,
                            cloudUser,
                            cloudPassword,
                            scope,
                            cloudBusy,
                            feedback,
                            revision
                        )
                    }
                    // The progress bar follows cloudBusy, which CloudAccountPanel is given and can
                    // change.
                    if (cloudBusy.value)LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                // Battles get the open battle id; opening one sets battleToOpen and stays on tab
                // 6, and the last callback clears it back to the list.
                6->SocialScreen(cloud,"battles",{tab.intValue=5},battleToOpen.value,{battleToOpen.value=it;tab.intValue=6},{battleToOpen.value=null})
                // Friends pass no battle to open, and starting one from here stores its id and
                // switches to tab 6, where the line above shows it.
                7->SocialScreen(cloud,"friends",{tab.intValue=5},null,{battleToOpen.value=it;tab.intValue=6})
                // Practice only gets the callback that sends the user to the account tab.
                8->SocialScreen(cloud,"practice",{tab.intValue=5})
            }
            // Every tab except 1 shows non-blank feedback at the bottom, after its own content.
            if (tab.intValue != 1 && feedback.value.isNotBlank()) Panel { FeedbackPanel(feedback) }
            // Leaves 12dp of space after the last item at the end of the scroll.
            Spacer(Modifier.height(12.dp))
        }
    }
}
