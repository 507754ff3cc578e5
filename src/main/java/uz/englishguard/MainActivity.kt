/*
 * Hosts the Compose UI and keeps the chosen color template in step with the appearance preferences
 * that GuardService also reads. PDFBox resources are initialized before any content is set.
 */
package uz.englishguard

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PDFBoxResourceLoader.init(applicationContext)
        setContent {
            val themePrefs = remember { getSharedPreferences("appearance", MODE_PRIVATE) }
            // Holding the key in Compose state makes a new choice recompose GuardTheme at once;
            // the non-null default backs the assertion.
            var templateKey by remember { mutableStateOf(themePrefs.getString("template", "amethyst")!!) }
            GuardTheme(templateKey) {
                // The chooser callback updates state first, then persists the key asynchronously
                // with apply.
                GuardApp(themeKey = templateKey) { chosen ->
                    templateKey = chosen
                    themePrefs.edit().putString("template", chosen).apply()
                }
            }
        }
    }
}
