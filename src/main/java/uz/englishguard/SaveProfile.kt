/*
 * PATCHes the profile with the states' current handle and display name, returning api's result
 * unparsed.
 */
package uz.englishguard

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun saveProfile(cloud: CloudClient, handle: MutableState<String>, displayName: MutableState<String>) =
    cloud.api(
        "/api/profile", "PATCH",
        JSONObject().put("handle", handle.value).put("displayName", displayName.value)
    )
