package com.pririvo.flowix.server;

import com.pririvo.flowix.server.data.MockRule;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Service to find mock rules from the storage
 */
public interface IMockRuleService {
    /**
     * Return all available mock rules
     *
     * @return list of mocks
     */
    List<MockRule> getMockRules();

    /**
     * Search the mock by query
     *
     * @param query query which will be checked for containing a mock condition as substring
     * @return {@link Optional#empty()} if no mocks found
     */
    Optional<MockRule> findByQuery(String query);

    /**
     * Search the mock by ID
     *
     * @param id ID of mock rule
     * @return {@link Optional#empty()} if id not found among uploaded mock rules
     */
    Optional<MockRule> findById(UUID id);
}
