package com.company.transport.city

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import rxhttp.RxHttp
import rxhttp.await

/**
 * The map web service (regions, geocoding, place search, driving distance). Its replies are the
 * service's own shape, `{"status":0,"message":…,…}` (status other than 0 on failure), not the
 * app's `success` envelope; the callers read `status` themselves. Coordinates are "lat,lng".
 */
class CityRepository {

    companion object {
        const val HOST = "https://map.example/map/v1"
    }

    private suspend fun request(path: String, query: JsonObject = JsonObject()): JsonObject {
        val result: String = RxHttp.get("$HOST/$path").addAll(query).await()
        return JsonParser.parseString(result).asJsonObject
    }

    private fun query(vararg pairs: Pair<String, String>): JsonObject {
        val query = JsonObject()
        pairs.forEach { query.addProperty(it.first, it.second) }
        return query
    }

    /**
     * The region tree: [{name, code, sub:[{name, code, sub:[{name, code}]}]}] (province, city,
     * area). An unanswered request gives an empty tree.
     */
    suspend fun getCity(): JsonArray {
        val json = request("district")
        return if (json.has("result") && json["result"].isJsonArray) json.getAsJsonArray("result") else JsonArray()
    }

    /** Reverse geocoding of "lat,lng": {status, result:{address, addressComponent:{province, city, district}}}. */
    suspend fun getLocation(pos: String): JsonObject = request("geocoder/reverse", query("location" to pos))

    /** Converts device (GPS) coordinates "lat,lng" to the service's: {status, result:[{x: lat, y: lng}]}. */
    suspend fun formatLocation(pos: String): JsonObject = request("coord/translate", query("locations" to pos))

    /**
     * Place search for query within region (a city or area name, its region code, or "全国"):
     * {status, results:[{name, address, location:{lat, lng}, province, city, area}]}.
     */
    suspend fun searchLocation(query: String, region: String): JsonObject =
        request("place/search", query("query" to query, "region" to regionName(region)))

    /** Forward geocoding of an address: {status, result:{location:{lng, lat}}}. */
    suspend fun getPosition(name: String): JsonObject = request("geocoder", query("address" to name))

    /** Driving route between two "lat,lng" points: {status, result:{routes:[{distance (m), duration (s)}]}}. */
    suspend fun mileage(origin: String, destination: String): JsonObject =
        request("driving", query("origin" to origin, "destination" to destination))

    /** A region given by its code is searched under its name. */
    private suspend fun regionName(region: String): String {
        if (region.isEmpty() || !region.all { it.isDigit() }) {
            return region
        }
        val json = request("district", query("keyword" to region))
        val found = if (json.has("result") && json["result"].isJsonArray) json.getAsJsonArray("result") else JsonArray()
        return if (found.size() > 0) found[0].asJsonObject["name"].asString else region
    }
}
