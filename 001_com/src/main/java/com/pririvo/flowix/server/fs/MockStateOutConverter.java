/*
 * Jackson converter writing a MockState as a boolean that is false only for DISABLED and true for
 * every other state.
 */
package com.pririvo.flowix.server.fs;

import com.pririvo.flowix.server.data.MockState;
import com.fasterxml.jackson.databind.util.StdConverter;

public class MockStateOutConverter extends StdConverter<MockState, Boolean> {
    @Override
    public Boolean convert(MockState mockState) {
        return mockState != MockState.DISABLED;
    }
}
