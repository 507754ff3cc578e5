/*
 * Posts choice i for current's id and index; returns the reply as JSON.
 */
package uz.englishguard

import org.json.JSONObject

internal suspend fun practiceAnswer(cloud: CloudClient, current: JSONObject, i: Int) = JSONObject(
    cloud.api("/api/practice/${current.getString("id")}/answer", "POST", JSONObject().put("index", current.getInt("index")).put("choice", i)))
