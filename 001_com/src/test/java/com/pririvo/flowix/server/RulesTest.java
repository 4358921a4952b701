package com.pririvo.flowix.server;

import com.pririvo.flowix.server.data.MockRule;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the start and the mock rules rest on.
 */
class RulesTest {
    @Test
    void argumentsTakeTheKeyValueFormAndFallBackToDefaults() {
        final var config = new ArgParser(new String[] {"-lp=1", "-lp=2", "-tp=x", "--autonomous", "-ll=info",
            "-filters=a,b", "-th=db.example"}).parse();
        assertEquals(2, config.LOCAL_PORT());
        assertEquals(5432, config.TARGET_PORT());
        assertTrue(config.AUTONOMOUS_MODE());
        assertEquals(Level.INFO, config.LOG_LEVEL());
        assertEquals(List.of("a", "b"), config.FILTERS());
        assertEquals("db.example", config.TARGET_HOST());
        assertFalse(config.DISABLE_FORCE_EXIT());
    }

    @Test
    void delaysAndCsvPathsFollowTheRuleText() {
        assertEquals(250, MockRule.builder().delay("250").build().getDelay());
        final long ranged = MockRule.builder().delay("100-300").build().getDelay();
        assertTrue(ranged >= 100 && ranged < 300);
        assertEquals(0, MockRule.builder().delay("soon").build().getDelay());
        final var rule = MockRule.builder().sourceFile(Path.of("/m/rules.yaml"));
        assertEquals(Path.of("/m/sub/a.csv"), rule.csvFile("sub/a.csv").build().csvPath());
        assertThrows(IllegalArgumentException.class, () -> rule.csvFile("../a.csv").build().csvPath());
        assertFalse(MockRule.builder().status("SELECT 0").build().notEmptyResult());
        assertTrue(MockRule.builder().status("INSERT 0 5").build().notEmptyResult());
    }
}
