/*
 * Holds one saved spot as plain string fields plus an image list and a favorite flag, and converts
 * it to and from an org.json object keyed by the property names.
 */
package com.renrarel.collection

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

data class Spot(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val address: String = "",
    val category: String = "山川",
    val lat: String = "",
    val lon: String = "",
    val time: String = "",
    val tips: String = "",
    val images: List<String> = emptyList(),
    val favorite: Boolean = false,
) {
    /**
     * The image list is wrapped in a JSONArray so it reads back as a nested array under "images".
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("address", address)
        .put("category", category)
        .put("lat", lat)
        .put("lon", lon)
        .put("time", time)
        .put("tips", tips)
        .put("images", JSONArray(images))
        .put("favorite", favorite)

    companion object {
        // Every text field goes through optString, so a missing key becomes an empty string rather
        // than the constructor default; even id and category come back empty when absent.
        fun from(j: JSONObject): Spot {
            // An absent or non-array "images" value yields an empty list instead of failing.
            val imgs = j.optJSONArray("images") ?: JSONArray()
            return Spot(
                id = j.optString("id"),
                name = j.optString("name"),
                address = j.optString("address"),
                category = j.optString("category"),
                lat = j.optString("lat"),
                lon = j.optString("lon"),
                time = j.optString("time"),
                tips = j.optString("tips"),
                images = List(imgs.length()) { imgs.getString(it) },
                favorite = j.optBoolean("favorite"),
            )
        }
    }
}
