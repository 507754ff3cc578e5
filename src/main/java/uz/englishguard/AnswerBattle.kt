/*
 * Posts choice i with b's question index, returning the parsed JSON reply.
 */
package uz.englishguard

import org.json.JSONObject

internal suspend fun answerBattle(cloud: CloudClient, id: String, b: JSONObject, i: Int) = JSONObject(
    cloud.api("/api/battles/$id/answer", "POST", JSONObject().put("index", b.getInt("index")).put("choice", i)))
