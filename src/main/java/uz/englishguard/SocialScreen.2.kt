package uz.englishguard

import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun getData(data: MutableState<JSONObject>): JSONObject = data.value
private fun setData(data: MutableState<JSONObject>, value: JSONObject) { data.value = value }
private fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun getSearch(search: MutableState<String>): String = search.value
private fun setSearch(search: MutableState<String>, value: String) { search.value = value }
private fun getHandle(handle: MutableState<String>): String = handle.value
private fun setHandle(handle: MutableState<String>, value: String) { handle.value = value }
private fun getDisplayName(displayName: MutableState<String>): String = displayName.value
private fun setDisplayName(displayName: MutableState<String>, value: String) { displayName.value = value }
private fun getMessage(message: MutableState<String>): String = message.value
private fun setMessage(message: MutableState<String>, value: String) { message.value = value }
private fun getUsers(users: MutableState<List<JSONObject>>): List<JSONObject> = users.value
private fun setUsers(users: MutableState<List<JSONObject>>, value: List<JSONObject>) { users.value = value }
private fun getMode(mode: MutableState<String>): String = mode.value
private fun setMode(mode: MutableState<String>, value: String) { mode.value = value }
private fun getQuiz(quiz: MutableState<JSONObject?>): JSONObject? = quiz.value
private fun setQuiz(quiz: MutableState<JSONObject?>, value: JSONObject?) { quiz.value = value }
private fun isProfileInitialized(profileInitialized: MutableState<Boolean>): Boolean = profileInitialized.value
private fun setProfileInitialized(profileInitialized: MutableState<Boolean>, value: Boolean) { profileInitialized.value = value }

private suspend fun refresh(
    client: CloudClient,
    data: MutableState<JSONObject>,
    profileInitialized: MutableState<Boolean>,
    handle: MutableState<String>,
    displayName: MutableState<String>
) {
    val next = withContext(Dispatchers.IO) { JSONObject(client.api("/api/social")) }
    setData(data, next)
    // The profile fields are only filled once, so local edits are not overwritten by later refreshes.
    if (!isProfileInitialized(profileInitialized)) {
        // A response without "profile" throws here, after data has already been replaced; a
        // missing field becomes an empty string.
        setHandle(handle, next.getJSONObject("profile").optString("handle"))
        setDisplayName(displayName, next.getJSONObject("profile").optString("displayName"))
        setProfileInitialized(profileInitialized, true)
    }
}

    private fun action(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    block: suspend () -> Unit
) {
    // A second tap while a call is running is dropped rather than queued.
    if (isBusy(busy)) return
    setBusy(busy, true)
    scope.launch {
        // Any failure, including a JSON parse error, becomes the on-screen message, with fixed
        // fallback text when the exception has none; busy is cleared in finally, so a failed call
        // never leaves later actions blocked.
        try { block() } catch (e: Exception) { setMessage(message, e.message ?: "Aloqa uzildi. Qayta urinib ko\u2018ring.") } finally { setBusy(busy, false) }
    }
}

private fun searchUsers(
    cloud: CloudClient,
    search: MutableState<String>,
    users: MutableState<List<JSONObject>>,
    message: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>
) {
    action(scope, busy, message) {
        // Trimmed and URL-encoded so spaces, & or ? cannot break the query string; " ali vali " is
        // sent as "ali+vali".
        val query = URLEncoder.encode(getSearch(search).trim(), "UTF-8")
        val result = withContext(Dispatchers.IO) { JSONObject(cloud.api("/api/social/search?q=$query")) }
        val array = result.optJSONArray("users")
        // A missing "users" array gives an empty list; the !! runs only when the length is above
        // zero.
        setUsers(users, List(array?.length() ?: 0) { array!!.getJSONObject(it) })
        // A successful search clears any earlier error.
        setMessage(message, "")
    }
}

private fun selectMode(key: String, mode: MutableState<String>) {
    setMode(mode, key)
}
