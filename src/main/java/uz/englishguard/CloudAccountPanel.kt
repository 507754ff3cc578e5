/*
 * Shows a cloud-account panel inside a column: sync and sign-out actions when `cloud.signedIn` is
 * true, otherwise a login form with sign-in and register buttons. All state belongs to the caller
 * and is passed in as state holders. Each action follows the same path: set the busy flag, launch
 * on the given scope, run the `cloud` call on `Dispatchers.IO`, then write `feedback` and
 * increment `revision`. The `finally` block clears the busy flag. Every button is disabled while
 * busy, so this panel starts only one request at a time.
 */
package uz.englishguard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
@Suppress("FunctionNaming")
internal fun ColumnScope.CloudAccountPanel(
    cloud: CloudClient,
    cloudUserState: MutableState<String>,
    cloudPasswordState: MutableState<String>,
    scope: CoroutineScope,
    cloudBusyState: MutableState<Boolean>,
    feedbackState: MutableState<String>,
    revisionState: MutableIntState,
) {
    // These delegated vars read and write the caller's state holders, so assignments made later
    // inside coroutines update state the caller can see.
    var cloudUser by cloudUserState
    var cloudPassword by cloudPasswordState
    var cloudBusy by cloudBusyState
    var feedback by feedbackState
    var revision by revisionState

    // The branch is chosen from `cloud.signedIn` as read during composition, and no state holder
    // of this panel is read here.
    if (cloud.signedIn) {
        Text("Salom, ${cloud.username}", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Bu telefondagi gap, PDF va natijalarni hisobingiz bilan birlashtiring.", color = muted)
        Text("Boshqa telefonda ham shu hisob orqali tiklashingiz mumkin.", color = muted)
        Button(
            onClick = {
                cloudBusy = true
                scope.launch {
                    try {
                        // The sync runs off the main thread. Any exception skips the success
                        // message and the `revision` increment and goes to the catch block.
                        withContext(Dispatchers.IO) { cloud.sync() }
                        feedback = "Hisobingizga saqlandi"
                        revision++
                    } catch (m: Exception) {
                        feedback = cloudErrorText("Saqlash", m)
                    } finally {
                        // The flag is cleared in `finally`, so the buttons are enabled again after
                        // both success and failure.
                        cloudBusy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !cloudBusy,
        ) {
            // `cloudBusy` is shared by all actions, so this label also switches to its busy text
            // while a sign-out is running.
            Text(if (cloudBusy) "Saqlanmoqda..." else "Hisobga saqlash", fontWeight = FontWeight.Bold)
        }
        TextButton(
            onClick = {
                cloudBusy = true
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { cloud.logout() }
                        feedback = "Akkaunt chiqildi"
                        revision++
                    } catch (m: Exception) {
                        // logout() has already dropped the local credentials: show the sign-in form.
                        feedback = cloudErrorText("Chiqish", m)
                        revision++
                    } finally {
                        cloudBusy = false
                    }
                }
            },
            enabled = !cloudBusy,
        ) { Text("Akkauntdan chiqish") }
    } else {
        Text("Hisobga kirish", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            "Gaplar, PDF va natijalaringizni saqlang. Login 3–40, parol kamida 8 belgi.",
            color = muted,
        )
        OutlinedTextField(
            value = cloudUser,
            onValueChange = { cloudUser = it },
            label = { Text("Login") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The buttons below stay disabled until the login is not blank and this field holds at
        // least 8 characters. With 7 characters they stay off. The 3–40 login length from the hint
        // is not checked in this panel.
        OutlinedTextField(
            value = cloudPassword,
            onValueChange = { cloudPassword = it },
            label = { Text("Parol") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
        )
        // false: sign in to an existing account, true: create a new one
        listOf(false, true).forEach { register ->
            OutlinedButton(
                onClick = {
                    cloudBusy = true
                    scope.launch {
                        try {
                            // Only the login is trimmed. For example, `"  ali "` is sent as
                            // `"ali"`, while the password is sent exactly as typed. The
                            // `isNotBlank` check guarantees the trimmed login is not empty.
                            val username = cloudUser.trim()
                            withContext(Dispatchers.IO) { cloud.login(username, cloudPassword, register) }
                            // The password is cleared only after a successful login, so a failed
                            // attempt keeps it for a retry.
                            cloudPassword = ""
                            feedback = if (register) "Hisob ochildi" else "Tizimga kirildi"
                            revision++
                        } catch (m: Exception) {
                            // The `register` flag picks which action label is passed to
                            // `cloudErrorText`, so the error names either account creation or
                            // sign-in.
                            feedback = cloudErrorText(if (register) "Ochish" else "Kirish", m)
                        } finally {
                            cloudBusy = false
                        }
                    }
                },
                enabled = !cloudBusy && cloudUser.isNotBlank() && cloudPassword.length >= 8,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (register) "Yangi hisob ochish" else "Kirish", fontWeight = FontWeight.Bold)
            }
        }
    }
}
