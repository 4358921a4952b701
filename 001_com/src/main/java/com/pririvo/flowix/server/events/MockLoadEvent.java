package com.pririvo.flowix.server.events;

import com.pririvo.flowix.server.data.MockRule;

/**
 * A mock is stored
 */
public record MockLoadEvent(MockRule mockRule) implements Event {
}
