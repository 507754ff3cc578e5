package uz.englishguard

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Running importPdf on the IO dispatcher keeps file work off the calling thread.
 */
internal suspend fun readPdfText(activity: MainActivity, uri: Uri): String = withContext(Dispatchers.IO) {
    importPdf(activity, uri)
}
