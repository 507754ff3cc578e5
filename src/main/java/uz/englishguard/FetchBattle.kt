/*
 * Fetches battle id and parses the response body as JSON.
 */
package uz.englishguard

import org.json.JSONObject

internal suspend fun fetchBattle(cloud: CloudClient, id: String) = JSONObject(cloud.api("/api/battles/$id"))
