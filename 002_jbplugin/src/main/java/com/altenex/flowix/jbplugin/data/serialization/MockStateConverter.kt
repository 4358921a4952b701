/*
 * Jackson converter that writes a MockState as a boolean: DISABLED gives false, anything else,
 * including null, gives true.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.altenex.flowix.jbplugin.data.MockState
import com.fasterxml.jackson.databind.util.StdConverter

class MockStateConverter : StdConverter<MockState, Boolean>() {


    override fun convert(state: MockState?): Boolean {
        return state != MockState.DISABLED
    }
}
