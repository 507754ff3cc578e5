/*
 * Shows option i of a JSON array as row text, padded only vertically.
 */
package uz.englishguard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray

@Composable
private fun RowScope.liveBattleOption(options: JSONArray, i: Int) {
    // getString throws JSONException if i is out of range.
    Text(
        options.getString(i),
        Modifier.padding(horizontal = 0.dp, vertical = 6.dp)
    )
}
