/*
 * Holds one CSV record as column-name-to-value pairs behind a read-only view; getValue returns
 * null for an absent column.
 */
package com.pririvo.flowix.server.data;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public record CsvRow(Map<String, String> internalMap) {

    public CsvRow {
        internalMap = Collections.unmodifiableMap(internalMap);
    }

    public String getValue(String column) {
        return internalMap.get(column);
    }

    public Set<String> getCsvColumns() {
        return internalMap.keySet();
    }

}
