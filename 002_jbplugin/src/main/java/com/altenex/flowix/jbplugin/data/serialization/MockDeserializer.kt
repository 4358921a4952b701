/*
 * Turns a YAML file holding a list of mock definitions into Mock objects. parse reads the file
 * with safeReadMultiMap and builds each entry independently. Required keys use the strict getters,
 * and optional ones fall back to an empty string or null. The 'enabled' flag, defaulting to true,
 * picks the MockState, and column definitions under 'fields' go through parseColumns. An entry
 * that throws a RuntimeException is logged, reported to the IDE and left out, so the result holds
 * only entries that parsed.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.notifyError
import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockState
import com.intellij.openapi.application.ApplicationManager
import java.nio.file.Path
import java.util.UUID

class MockDeserializer(private val reader: RawReader) : Deserializer<List<Mock>> {
    private val logger: LoggerFacade =
        if (ApplicationManager.getApplication() != null) IJLogger(MockDeserializer::class.java)
        else SoutLogger(MockDeserializer::class.java)

    @Suppress("UNCHECKED_CAST")
    override fun parse(path: Path): List<Mock> {
        val mocks = mutableListOf<Mock>()
        // A null from safeReadMultiMap (unreadable or empty file) skips the loop, so parse returns
        // an empty list, never null.
        reader.safeReadMultiMap(path)
            ?.forEach { mockMap ->
                try {
                    // A malformed value, such as an id that is no UUID, skips only this entry.
                    val id = UUID.fromString(mockMap.getStringValueStrict("id"))
                    //name can be optional
                    val name = mockMap.getStringValue("name") ?: ""
                    // Unlike name and delay, condition and transactionState get no fallback here.
                    val condition = mockMap.getStringValueStrict("condition")
                    //csvFile can be optional
                    val csvFile = mockMap.getStringValue("csvFile")
                    // A missing delay becomes an empty string, whereas status is passed on as
                    // null.
                    val delay = mockMap.getStringValue("delay") ?: ""
                    val transactionState = mockMap.getStringValueStrict("transactionState")
                    val status = mockMap.getStringValue("status")
                    val enabled = mockMap.getBooleanValue("enabled", true)
                    // true maps to ON_FLY and false to DISABLED. MockStateConverter maps back with
                    // DISABLED to false and anything else to true.
                    val state = if (enabled) MockState.ON_FLY else MockState.DISABLED
                    // A missing or non-list 'fields' value gives null via as?, and the mock then
                    // gets an empty column list. The element maps are not type-checked.
                    val fields = try {
                        mockMap["fields"] as? List<Map<String, Any>>
                    } catch (e: Throwable) {
                        logger.error(e.message)
                        notifyError("Failed to parse 'fields'. Mock: $id")
                        null
                    }
                    // If parseColumns throws a RuntimeException, the outer catch drops the whole
                    // mock, not just that column.
                    val columns = fields?.let { parseColumns(fields, id) }
                    val mock = Mock(
                        id,
                        name,
                        condition,
                        transactionState,
                        status,
                        columns ?: mutableListOf(),
                        csvFile,
                        delay,
                        path.parent.toString(),
                        path.fileName.toString(),
                        state
                    )
                    mocks.add(mock)
                } catch (e: RuntimeException) {
                    // Only RuntimeException subclasses are caught here. Other throwables escape
                    // parse and abandon the remaining entries.
                    logger.warn(e.message)
                    //if mock fails to parse - add error to ide and skip it. User should fix it
                    notifyError("Failed to parse mock in file ${path.fileName}: ${e.message}")
                }
            }
        return mocks
    }

    /**
     * Builds one Field per column map, in list order. position is taken from the map, not from the
     * list index.
     */
    private fun parseColumns(
        columns: List<Map<String, Any>>,
        id: UUID,
    ): MutableList<Field> {
        val result = mutableListOf<Field>()
        columns.forEach { column ->
            val name = column.getStringValueStrict("name")
            // An empty name is reported, but the column is still added.
            if (name.isEmpty()) {
                notifyError("Failed to parse 'fields.name. Mock: $id")
            }
            val position = column.getIntValueStrict("position")
            val oid = column.getIntValueStrict("oid")
            val length = column.getIntValueStrict("length")
            val precision = column.getIntValueStrict("precision")
            val scale = column.getIntValueStrict("scale")
            result.add(
                Field(
                    name,
                    position,
                    oid,
                    length,
                    precision,
                    scale
                )
            )
        }
        return result
    }
}
