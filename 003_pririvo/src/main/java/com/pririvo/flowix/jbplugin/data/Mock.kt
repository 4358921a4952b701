/*
 * Holds one mock: a condition, a transaction state, a status, result fields and an optional CSV
 * file, plus where it is stored on disk and whether it is enabled. At construction the status
 * string is split into a tag and a count, and the status getter rebuilds it for JSON and for copy.
 * copy duplicates each Field, while applyFrom overwrites this instance in place and shares the
 * source's list. Equality compares most properties, but hashCode uses only id.
 */
package com.pririvo.flowix.jbplugin.data

import com.pririvo.flowix.jbplugin.crop
import com.pririvo.flowix.jbplugin.data.serialization.ConditionConverter
import com.pririvo.flowix.jbplugin.data.serialization.MockStateConverter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder("id", "condition", "transactionState", "status", "fields", "csvFile")
class Mock(
    var id: UUID,
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY) var name: String,
    @get:JsonSerialize(converter = ConditionConverter::class)
    var condition: String,
    var transactionState: String = "I",
    status: String?,
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY)
    var fields: MutableList<Field> = mutableListOf(),
    var csvFile: String? = null,
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY) var delay: String,
    @JsonIgnore var mockPath: String,
    @JsonIgnore var mockFileName: String,
    @get:JsonSerialize(converter = MockStateConverter::class)
    @get:JsonProperty("enabled")
    var state: MockState,
): TreeObject {

    /**
     * Takes the first word of the status, or is empty when status is null.
     */
    @get:JsonIgnore
    var statusTag = status?.split(" ")?.first() ?: ""

    /**
     * Only a trailing whitespace-and-digits group counts, so "UPDATE 3" gives "3" and "BEGIN"
     * gives "".
     */
    @get:JsonIgnore
    var statusCount = if (status != null && status.matches(Regex(".+\\s\\d+$")))
        status.split(" ").last()
    else
        ""

    @get:JsonIgnore
    val fullMockPath: Path get() = Paths.get(mockPath, mockFileName)

    /**
     * Captured once from the constructor's path; applyFrom does not change it, so it keeps the
     * location the mock was created with.
     */
    @JsonIgnore val startFullMockPath = fullMockPath

    /**
     * The label is the name, or the condition passed through crop(100) when the name is empty.
     */
    override fun toString() = if (name.isEmpty()) condition.crop(100) else name

    @get:JsonInclude(JsonInclude.Include.NON_EMPTY)
    val status get() = when (statusTag) {
        "INSERT" -> "$statusTag 0 $statusCount"
        "", "LOAD", "BEGIN", "ROLLBACK" -> statusTag
        else -> "$statusTag $statusCount"
    }

    fun copy(): Mock {
        return Mock(id, name, condition, transactionState, status, fields.map { it.copy() }.toMutableList(), csvFile, delay, mockPath, mockFileName, state)
    }

    fun applyFrom(mock: Mock) {
        this.id = mock.id
        this.name = mock.name
        this.condition = mock.condition
        this.transactionState = mock.transactionState
        this.statusCount = mock.statusCount
        this.statusTag = mock.statusTag
        // Assigns the same list, so later changes to either mock's fields show in both.
        this.fields = mock.fields
        this.csvFile = mock.csvFile
        this.mockPath = mock.mockPath
        this.mockFileName = mock.mockFileName
        this.state = mock.state
        this.delay = mock.delay
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Mock

        if (state != other.state) return false
        if (id != other.id) return false
        if (condition != other.condition) return false
        if (transactionState != other.transactionState) return false
        if (fields != other.fields) return false
        if (csvFile != other.csvFile) return false
        if (mockPath != other.mockPath) return false
        if (mockFileName != other.mockFileName) return false
        if (status != other.status) return false
        if (fullMockPath != other.fullMockPath) return false
        if (startFullMockPath != other.startFullMockPath) return false
        if (name != other.name) return false

        return true
    }

    /**
     * Uses only id, which equals also requires to match; because id is a var, the hash changes
     * when applyFrom copies in a different id.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

}
