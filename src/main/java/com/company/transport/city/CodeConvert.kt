package com.company.transport.city

import com.google.gson.JsonArray

/**
 * Turns province, city and area names into their region codes, "p,c,a" (the format CityActivity
 * returns), using the region tree of a CityViewModel.
 */
class CodeConvert {

    private var cityData = JsonArray()

    fun initViewModel(cityViewModel: CityViewModel) {
        cityViewModel.initCity {
            cityData = it
        }
    }

    /**
     * Each level is looked up among the sub-entries of the one found above it; a name that is not
     * found ends the list there, so "p", "p,c" or "p,c,a" comes back ("" when the province is
     * unknown or the tree has not arrived yet).
     */
    fun getCodes(province: String, city: String, area: String): String {
        val codes = ArrayList<String>()
        var level = cityData
        for (name in arrayOf(province, city, area)) {
            val entry = level.map { it.asJsonObject }.firstOrNull { it["name"].asString == name } ?: break
            codes.add(entry["code"].asString)
            level = if (entry.has("sub")) entry.getAsJsonArray("sub") else JsonArray()
        }
        return codes.joinToString(",")
    }
}
