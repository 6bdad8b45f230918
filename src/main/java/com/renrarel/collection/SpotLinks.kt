/*
 * Turns a Spot into a shareable custom-scheme link and back. create writes only the text fields,
 * without id, images or favorite, as versioned JSON, gzips it, base64url-encodes it into the data
 * query parameter, and then runs parse on the result as a check. parse finds the first such link
 * in arbitrary text, reverses those steps under size caps, validates version, name, coordinates
 * and field lengths, and builds a new Spot. The shared limits keep what create emits within what
 * parse accepts.
 */
package com.renrarel.collection

import android.net.Uri
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object SpotLinks {
    /**
     * Cap in bytes (32768) on the uncompressed JSON, enforced before compressing and again while
     * inflating.
     */
    private const val MAX_DOCUMENT_BYTES = 32 * 1024
    /**
     * Cap in characters on the link itself; parse allows 2048 more for its whole input so the link
     * can sit inside surrounding text.
     */
    private const val MAX_LINK_LENGTH = 16_000

    fun create(spot: Spot): String {
        val document = JSONObject()
            .put("v", 1)
            .put("name", spot.name)
            .put("address", spot.address)
            .put("category", spot.category)
            .put("lat", spot.lat)
            .put("lon", spot.lon)
            .put("time", spot.time)
            .put("tips", spot.tips)
            .toString()
            .toByteArray(Charsets.UTF_8)

        // Measured in UTF-8 bytes, so a Chinese character counts as three.
        require(document.size <= MAX_DOCUMENT_BYTES) { "机位文字太长，无法生成链接" }

        // The GZIP stream is closed before toByteArray so its trailer is written into the output.
        val compressed = ByteArrayOutputStream().use { output ->
            GZIPOutputStream(output).use { it.write(document) }
            output.toByteArray()
        }
        // The URL-safe, unpadded alphabet is exactly what the parse regex matches; an "=" would
        // end the match early.
        val data = Base64.getUrlEncoder().withoutPadding().encodeToString(compressed)
        val link = "jiweicollection://spot/v1?data=$data"
        require(link.length <= MAX_LINK_LENGTH) { "机位文字太长，无法生成链接" }
        // Any rule parse enforces, such as a non-empty name or valid coordinates, makes create
        // throw too; the parsed Spot is discarded.
        return parse(link).let { link }
    }

    fun parse(input: String): Spot {
        // Bounds the text the regex has to scan.
        require(input.length <= MAX_LINK_LENGTH + 2_048) { "链接过长" }
        val link = Regex("jiweicollection://spot/v1\\?data=[A-Za-z0-9_-]+", RegexOption.IGNORE_CASE)
            .find(input)
            ?.value
            ?: throw IllegalArgumentException("未找到有效的机位链接")
        require(link.length <= MAX_LINK_LENGTH) { "链接过长" }
        val uri = Uri.parse(link)
        require(uri.scheme == "jiweicollection" && uri.host == "spot" && uri.path == "/v1") {
            "不支持的链接格式"
        }

        // Malformed base64 makes the decoder throw IllegalArgumentException.
        val compressed = Base64.getUrlDecoder().decode(
            uri.getQueryParameter("data") ?: throw IllegalArgumentException("链接缺少内容"),
        )
        // Reading in 4096-byte chunks and checking before each write stops a small payload from
        // inflating past 32 KB in memory.
        val document = ByteArrayOutputStream().use { output ->
            GZIPInputStream(ByteArrayInputStream(compressed)).use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    require(output.size() + count <= MAX_DOCUMENT_BYTES) { "链接内容过大" }
                    output.write(buffer, 0, count)
                }
            }
            output.toString("UTF-8")
        }

        val json = JSONObject(document)
        // optInt gives 0 for a missing key, so a document without "v" is rejected.
        require(json.optInt("v") == 1) { "不支持的链接版本" }
        // Lengths here count UTF-16 chars, not bytes; a missing field reads as empty.
        fun text(name: String, max: Int): String {
            val value = json.optString(name, "")
            require(value.length <= max) { "机位信息过长" }
            return value
        }

        // Trimming happens after the length check, so the 200 limit applies to the untrimmed text.
        val name = text("name", 200).trim()
        require(name.isNotEmpty()) { "机位名称为空" }
        val lat = text("lat", 32)
        val lon = text("lon", 32)
        if (lat.isNotBlank() || lon.isNotBlank()) {
            val latitude = lat.toDoubleOrNull()
            val longitude = lon.toDoubleOrNull()
            require(
                latitude != null &&
                    longitude != null &&
                    latitude in -90.0..90.0 &&
                    longitude in -180.0..180.0,
            ) { "坐标无效" }
        }

        // The new Spot gets a fresh default id, no images and favorite false; a blank category
        // falls back to a fixed label.
        return Spot(
            name = name,
            address = text("address", 1_000),
            category = text("category", 50).ifBlank { "其他" },
            lat = lat,
            lon = lon,
            time = text("time", 1_000),
            tips = text("tips", 12_000),
        )
    }
}
