/*
 * Jackson converter reading a boolean flag into a MockState: true becomes ON_FLY and false becomes
 * DISABLED.
 */
package com.pririvo.flowix.server.fs;

import com.pririvo.flowix.server.data.MockState;
import com.fasterxml.jackson.databind.util.StdConverter;

public class MockStateInConverter extends StdConverter<Boolean, MockState> {

    public MockStateInConverter() {

    }

    @Override
    public MockState convert(Boolean b) {
        return b ? MockState.ON_FLY : MockState.DISABLED;
    }

}
