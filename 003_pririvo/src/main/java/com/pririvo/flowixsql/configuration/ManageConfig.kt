package com.pririvo.flowixsql.configuration

/**
 * Конфигурация менеджера.
 *
 * @param logPath путь к лог-файлу.
 * @param filters список фильтров.
 */
data class ManageConfig(
    val logPath: String,
    val filters: List<String>
)
