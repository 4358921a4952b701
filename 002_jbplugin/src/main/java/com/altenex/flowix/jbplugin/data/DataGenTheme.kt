/*
 * On first access, loads the /theme.json resource into a map from category names to subcategory
 * lists. Categories are returned sorted.
 */
package com.altenex.flowix.jbplugin.data

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper

object DataGenTheme {

    private val themeMap: Map<String, List<String>> by lazy { load() }

    fun getCategories() = themeMap.keys.sorted()
    /**
     * Returns a new mutable copy each time; an unknown category gives an empty list.
     */
    fun subCategories(category: String): List<String> = ArrayList(themeMap[category] ?: emptyList())

    private fun load(): Map<String, List<String>> {
        return ObjectMapper().readValue(
            this::class.java.getResource("/theme.json"),
            object : TypeReference<Map<String, List<String>>>() {},
        )
    }

}
