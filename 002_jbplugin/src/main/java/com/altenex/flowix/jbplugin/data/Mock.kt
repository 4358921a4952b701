/*
 * Holds one mock entry as an editable object that Jackson can write out. Constructor values go
 * into mutable properties, and annotations decide which are written, in what order and through
 * which converters. The status string is split once into a tag and an optional trailing count, and
 * the written status is rebuilt from those two parts, so edits go through statusTag and
 * statusCount. copy builds a separate instance with each field passed through Field.copy, while
 * applyFrom overwrites this instance in place.
 */
package com.altenex.flowix.jbplugin.data

import com.altenex.flowix.jbplugin.crop
import com.altenex.flowix.jbplugin.data.serialization.ConditionConverter
import com.altenex.flowix.jbplugin.data.serialization.MockStateConverter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID

@JsonPropertyOrder(value = ["id", "condition", "transactionState", "status", "fields", "csvFile"])
@JsonInclude(JsonInclude.Include.NON_NULL)
class Mock(
    id: UUID,
    name: String,
    condition: String,
    transactionState: String = "I",
    status: String?,
    fields: MutableList<Field> = mutableListOf(),
    csvFile: String? = null,
    delay : String,
    mockPath: String,
    mockFileName: String,
    state: MockState,
) : TreeObject {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    var name: String = name

    var id: UUID = id
    @JsonSerialize(converter = ConditionConverter::class)
    var condition: String = condition
    var transactionState: String = transactionState

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    var fields: MutableList<Field> = fields
    var csvFile: String? = csvFile

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    var delay: String = delay

    // Status is split into its tag and, when it ends with a number, its count
    private var _statusTag = status?.split(" ")?.first() ?: ""
    /**
     * The count is kept only when status ends in whitespace plus digits, and it is the last
     * space-separated token: "INSERT 0 5" gives tag "INSERT" and count "5", while "BEGIN" gives an
     * empty count.
     */
    private var _statusCount =
        if (status?.matches(".+\\s\\d+$".toRegex()) == true) status?.split(" ")?.last() ?: "" else ""

    /**
     * Rebuilds status from tag and count: tag "INSERT" with count "5" gives "INSERT 0 5", which
     * parses back to the same tag and count. Tags ROLLBACK, LOAD, BEGIN or empty are written
     * alone, with no count.
     */
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY)
    val status
        get() = when(_statusTag) {
            "", "ROLLBACK", "LOAD", "BEGIN" -> _statusTag
            "INSERT" -> "$_statusTag 0 $_statusCount"
            else -> "$_statusTag $_statusCount"
        }

    @get:JsonIgnore
    var statusTag: String
        get() = _statusTag
        set(value) {
            _statusTag = value
        }

    @get:JsonIgnore
    var statusCount: String
        get() = _statusCount
        set(value) {
            _statusCount = value
        }

    //Path to mock
    @JsonIgnore
    var mockPath: String = mockPath
    //FileName
    @JsonIgnore
    var mockFileName: String = mockFileName
    //Current state(disabled, corrupted, on_fly)
    @JsonProperty("enabled")
    @JsonSerialize(converter = MockStateConverter::class)
    var state: MockState = state



    /**
     * Recomputed on each read, so it follows later changes to mockPath or mockFileName;
     * startFullMockPath below keeps the value from construction.
     */
    @get:JsonIgnore
    val fullMockPath: Path get() = Paths.get(mockPath, mockFileName)

    // Ignored
    @JsonIgnore
    val startFullMockPath = fullMockPath

    /**
     * status is passed in its rebuilt form and split again by the new instance. The fields list
     * and its items are new, so edits to the copy's fields leave this mock unchanged.
     */
    fun copy() = Mock(
        id = id,
        name = name,
        condition = condition,
        transactionState = transactionState,
        status = status,
        fields = fields.map(Field::copy).toMutableList(),
        csvFile = csvFile,
        mockPath = mockPath,
        mockFileName = mockFileName,
        state = state,
        delay = delay
    )


    /** Copies all properties of the given mock into this one. **/
    fun applyFrom(mock: Mock) {
        id = mock.id
        name = mock.name
        condition = mock.condition
        transactionState = mock.transactionState
        // Tag and count are set directly because status is read-only; startFullMockPath is not
        // changed here.
        statusCount = mock.statusCount
        statusTag = mock.statusTag
        // This assigns the source's own list, so later changes to that list are seen by both
        // mocks, unlike in copy.
        fields = mock.fields
        csvFile = mock.csvFile
        mockPath = mock.mockPath
        mockFileName = mock.mockFileName
        state = mock.state
        delay = mock.delay
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Mock
        // Compares the rebuilt status and both derived paths. hashCode uses only id, which stays
        // consistent because equal mocks have equal ids.
        return state == other.state &&
                id == other.id &&
                condition == other.condition &&
                transactionState == other.transactionState &&
                fields == other.fields &&
                csvFile == other.csvFile &&
                mockPath == other.mockPath &&
                mockFileName == other.mockFileName &&
                status == other.status &&
                fullMockPath == other.fullMockPath &&
                startFullMockPath == other.startFullMockPath &&
                name == other.name &&
                delay == other.delay

    }

    override fun hashCode(): Int = id.hashCode()
    /**
     * Shows the name, or the condition cropped by crop with 100 when the name is empty.
     */
    override fun toString() = name.ifEmpty { condition.crop(100) }

}
