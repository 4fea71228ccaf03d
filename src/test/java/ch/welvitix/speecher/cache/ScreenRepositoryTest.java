/*
 * Writes an int, a string and a boolean through ScreenRepository, re-initializes the
 * DatabaseManager and checks that a freshly fetched repository reads the same values back. It also
 * checks a key the test never writes and a key that does not exist.
 */
package ch.welvitix.speecher.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ch.welvitix.speecher.AppCase;

import org.junit.Test;

public class ScreenRepositoryTest extends AppCase {
    @Test
    public void storedValuesReadBackAfterTheStoreIsReloaded() {
        launch();
        ScreenRepository settings = ScreenRepository.existingInstance();
        settings.setIntValue(16, "5", 1, false);
        settings.setStringValue(11, "13", "de_DE", true);
        settings.setBoolValue(11, "3", false, true);
        settle();
        // The reload only starts after settle(). The reads below go through the instance fetched
        // again on the next line, not through the old reference.
        DatabaseManager.getExistingInstance().initialize();
        settings = ScreenRepository.existingInstance();
        assertEquals(1, settings.getIntValue(16, "5"));
        assertEquals("de_DE", settings.getStringValue(11, "13"));
        assertFalse(settings.getBoolValue(11, "3"));
        // Key "4" under 11 is not written here, so its "1" comes from what the store already held.
        assertEquals("1", settings.getStringValue(11, "4"));
        // A key that is absent reads as false rather than failing.
        assertFalse(settings.getBoolValue(11, "no such key"));
        // Reads through the row set of entry 32, not through the flat key lookup used above.
        assertEquals(21, settings.findById(32).rowSet.findByKey("8").getIntValue());
    }
}
