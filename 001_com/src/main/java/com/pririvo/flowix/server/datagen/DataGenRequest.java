package com.pririvo.flowix.server.datagen;

import java.util.List;
import java.util.UUID;

/**
 * Data generation request
 *
 */
public record DataGenRequest(UUID mockId, int rowsCount, List<DataGenOptions> options) {
}
