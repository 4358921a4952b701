package com.pririvo.flowixsql.data.serialization

import com.pririvo.flowixsql.configuration.ManageConfig
import java.nio.file.Path

/**
 * Парсер YAML-файла конфигурации менеджера.
 *
 * **Требует:** `logPath`.
 * **Необязательно:** `filters` — список фильтров (по умолчанию пустой).
 */
class ManageConfigParser(private val reader: YamlReader) : YamlParser<ManageConfig> {
    override fun parse(path: Path): ManageConfig? {
        // A null from safeReadMap makes parse return null instead of building a config.
        val map = reader.safeReadMap(path) ?: return null
        // A missing or non-list filters value becomes an empty list.
        return ManageConfig(
            logPath = map.getStringValueStrict("logPath"),
            filters = map["filters"] as? List<String> ?: emptyList()
        )
    }
}
