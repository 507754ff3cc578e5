/*
 * Acts as the app's client for a JSON HTTP server, covering sign-in, generic API calls and a
 * two-way sync of study cards, completed-day results and PDF files. Every request is built by
 * connection, which reads the base URL from a system property and attaches the stored bearer
 * token. response turns non-2xx replies into CloudApiException and drops the token on 401, which
 * makes signedIn false. login and logout write and clear the "cloud" preferences that all requests
 * read, while sync pushes cards, merges the reply into StudyStore and then exchanges PDFs matched
 * by SHA-256. Every method except request blocks on network or disk, so callers must run them off
 * the main thread.
 */
package uz.englishguard

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class CloudClient(private val context: Context) {
    private val prefs = context.getSharedPreferences("cloud", Context.MODE_PRIVATE)
    /**
     * A missing key yields the empty default, so the non-null assertion does not throw on a fresh
     * install.
     */
    val username: String get() = prefs.getString("username", "")!!
    private val token: String get() = prefs.getString("token", "")!!
    /**
     * This is re-read on every access, so a 401 handled in response flips it to false at once.
     */
    val signedIn: Boolean get() = token.isNotBlank()

    private fun connection(path: String, method: String): HttpURLConnection =
        (URL(System.getProperty("englishguard.server", "https://learn.example") + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 10_000; readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
        }

    private fun HttpURLConnection.response(): String {
        val ok = responseCode in 200..299
        // errorStream can be null; orEmpty then gives "", which fails JSON parsing below and falls
        // back to the generic message.
        val text = (if (ok) inputStream else errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (!ok) {
            // Only the token is removed; username stays stored until logout clears everything.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) prefs.edit().remove("token").apply()
            throw CloudApiException(
                responseCode,
                runCatching { JSONObject(text).getString("error") }.getOrElse { "Serverga ulanishda xato ($responseCode)." }
            )
        }
        return text
    }

    /**
     * A body is written only when non-null, so GET calls send none, and disconnect runs even when
     * response throws.
     */
    private fun json(path: String, method: String, body: JSONObject? = null): String =
        connection(path, method).run {
            try {
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                response()
            } finally {
                disconnect()
            }
        }

    fun api(path: String, method: String = "GET", body: JSONObject? = null): String =
        json(path, method, body)

    // Runs on the IO dispatcher, so screens may call it straight from a click.
    suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) { JSONObject(json(path, method, body)) }

    /**
     * The register flag picks the endpoint; if the reply lacks token or username, getString throws
     * before anything is stored.
     */
    fun login(username: String, password: String, register: Boolean) {
        val response = JSONObject(json(
            "/api/auth/${if (register) "register" else "login"}", "POST",
            JSONObject().put("username", username).put("password", password)
        ))
        prefs.edit().putString("token", response.getString("token"))
            .putString("username", response.getString("username")).apply()
    }

    fun logout() {
        try {
            json("/api/auth/logout", "POST", JSONObject())
        } finally {
            // This runs in finally, so local sign-out happens even when the server call fails.
            prefs.edit().clear().apply()
        }
    }

    fun sync(): String {
        val store = StudyStore(context)
        // Upload cards in batches of 1000; an empty store still sends one request
        val allCards = store.cards()
        // For example, 2500 cards give three requests of 1000, 1000 and 500, and each one resends
        // the full completed set.
        val batches = if (allCards.isEmpty()) listOf(emptyList<Card>()) else allCards.chunked(1_000)
        var result = JSONObject()
        batches.forEach { batch ->
            val cards = JSONArray()
            batch.forEach { cards.put(JSONObject().put("id", it.id).put("english", it.english).put("uzbek", it.uzbek)) }
            val response = json("/api/sync", "POST",
                JSONObject().put("cards", cards).put("completed", JSONArray(store.completed().toList())))
            // Each response overwrites the last, so only the final batch's reply feeds the merge
            // below.
            result = JSONObject(response)
        }
        val serverCards = result.getJSONArray("cards")
        store.add((0 until serverCards.length()).map {
            val item = serverCards.getJSONObject(it)
            // Cards without uzbek get the empty string from optString instead of failing.
            Card(item.getString("id"), item.getString("english"), item.optString("uzbek"))
        })
        val serverCompleted = result.getJSONArray("completed")
        store.mergeCompleted((0 until serverCompleted.length()).map { serverCompleted.getString(it)}.toSet())

        val remote = JSONArray(json("/api/files", "GET"))
        // If the server lists two files with one hash, associate keeps the later entry.
        val remoteByHash = (0 until remote.length()).associate { remote.getJSONObject(it).getString("hash") to remote.getJSONObject(it) }.toMutableMap()
        val pdfDir = File(context.filesDir, "pdfs").apply { mkdirs() }
        pdfDir.listFiles().orEmpty().filter { it.extension == "pdf" }.forEach {
            val hash = sha256(it)
            if (!remoteByHash.containsKey(hash)) {
                // Storing the upload reply marks the hash as remote, so the same file is not
                // downloaded back below.
                remoteByHash[hash] = upload(it)
            }
        }
        // Hashes are recomputed after uploading to decide which remote files are missing locally.
        val localHashes = pdfDir.listFiles().orEmpty().filter { it.extension == "pdf" }.map { sha256(it) }.toSet()
        remoteByHash.forEach { (hash, file) ->
            if (hash !in localHashes) {
                val connection = connection("/api/files/${file.getString("id")}", "GET")
                val target = File(pdfDir, "cloud-${file.getString("id")}.pdf")
                // Writing to a randomly named .part file keeps a failed or partial download from
                // replacing the target.
                val temporary = File(pdfDir, "${UUID.randomUUID()}.part")
                try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("PDF yuklab olinmadi.")
                    connection.inputStream.use { input ->
                        temporary.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var size = 0
                            while (true) {
                                val read = input.read(buffer); if (read < 0) break
                                size += read
                                // The cap is 10,485,760 bytes; exceeding it aborts, and the
                                // finally block deletes the partial file.
                                if (size > 10 * 1024 * 1024) throw IllegalStateException("PDF juda katta.")
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    // The target is replaced only when the downloaded bytes hash to the value the
                    // server listed.
                    if (sha256(temporary) != hash) throw IllegalStateException("PDF to\u2018liq yuklanmadi. Qayta urinib ko\u2018ring.")
                    if (!temporary.renameTo(target)) throw IllegalStateException("PDF saqlanmadi.")
                } finally {
                    // After a successful rename the temporary file no longer exists, so delete
                    // just returns false.
                    connection.disconnect(); temporary.delete()
                }
            }
        }
        // Counts are taken after the merge, and the PDF count includes files uploaded in this run.
        return "${store.cards().size} ta gap, ${store.completed().size} kunlik natija va ${remoteByHash.size} ta PDF sinxronlandi."
    }

    private fun upload(file: File): JSONObject {
        val boundary = "EnglishGuard${UUID.randomUUID()}"
        val connection = connection("/api/files", "POST")
        try {
            connection.doOutput = true
            // Chunked streaming sends the file without buffering the whole body in memory first.
            connection.setChunkedStreamingMode(8192)
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use { output ->
                output.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\nContent-Type: application/pdf\r\n\r\n".toByteArray(Charsets.UTF_8))
                file.inputStream().use { it.copyTo(output) }
                output.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            // Reusing response means a rejected upload throws CloudApiException and aborts the
            // rest of sync.
            return JSONObject(connection.response())
        } finally {
            connection.disconnect()
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is masked to 0–255 and printed as two lowercase hex digits, so byte -1 becomes
        // "ff" and the result is 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
