package uz.englishguard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.json.JSONObject

/** Real-time battle view. */
@Composable
private fun LiveBattle(cloud: CloudClient, id: String, myId: String, onClose: () -> Unit) {
    // Stays null until a battle object is assigned.
    var battle by remember { mutableStateOf<JSONObject?>(null) }
    var received by remember { mutableLongStateOf(0L) }
    // Captured once at first composition; remember keeps it across recompositions instead of
    // rereading the clock.
    var clock by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
}
