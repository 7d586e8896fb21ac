/*
 * Covers SplitDocumentStatus: parsing of predefined names and numeric strings, and the shared
 * registry of user-defined states from configuration, including adding, replacing, ordering and
 * removing. The registry is static, so @AfterEach removes all user-defined states to keep one
 * test's states out of the next.
 */
package de.dorrevia.moms.dataprovider.runtime.model.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SplitDocumentStatusTest
{
    /**
     * The configuration model class has the same simple name as the class under test, so it is
     * written with its full name.
     */
    private static de.dorrevia.moms.configuration.model.SplitDocumentStatus configured(int value, String name)
    {
        de.dorrevia.moms.configuration.model.SplitDocumentStatus status = new de.dorrevia.moms.configuration.model.SplitDocumentStatus();
        status.setValue(value);
        status.setName(name);
        return status;
    }

    @AfterEach
    void dropConfiguredStates()
    {
        SplitDocumentStatus.removeUserDefinedStatus();
    }

    @Test
    void parsesPredefinedNamesAndNumbers()
    {
        assertEquals(5, new SplitDocumentStatus("PRINTABLE").toInt());
        // A numeric string is taken as the status value itself, so "42" gives 42 without any name
        // being known.
        assertEquals(42, new SplitDocumentStatus("42").toInt());
        assertEquals("PRINTED", SplitDocumentStatus.PRINTED.toString());
        assertThrows(IllegalArgumentException.class, () -> new SplitDocumentStatus("NO_SUCH_STATUS"));
        // the process monitor states are no split document states
        assertThrows(IllegalArgumentException.class, () -> new SplitDocumentStatus("PM_CLEANUP_RUNNING"));
    }

    @Test
    void configuredStatesAreKnownUntilRemoved()
    {
        // Passing the configured list to the constructor registers MY_STATE, which is why a later
        // lookup of value 120 alone finds its name.
        SplitDocumentStatus status = new SplitDocumentStatus("MY_STATE", List.of(configured(120, "MY_STATE")));
        assertEquals(120, status.toInt());
        assertEquals("MY_STATE", new SplitDocumentStatus(120).toString());
        assertEquals(14, SplitDocumentStatus.getSplitDocumentStates(null).size());

        SplitDocumentStatus.removeUserDefinedStatus();

        // After removal, value 120 is no longer known and prints as UNDEFINED followed by the
        // value in parentheses.
        assertEquals("UNDEFINED (120)", new SplitDocumentStatus(120).toString());
        assertThrows(IllegalArgumentException.class, () -> new SplitDocumentStatus("MY_STATE"));
    }

    @Test
    void newConfigurationReplacesAnEqualStateAndComesFirst()
    {
        SplitDocumentStatus.addUserDefinedSplitDocumentStates(List.of(configured(120, "X")), false);
        SplitDocumentStatus.addUserDefinedSplitDocumentStates(List.of(configured(120, "X")), false);
        // Adding the same state twice leaves the count at 14, as in the previous test, so an equal
        // state replaces the earlier one rather than being added again.
        assertEquals(14, SplitDocumentStatus.getSplitDocumentStates(null).size());

        // With true, the replaced state is moved to the front of the list instead of growing it.
        SplitDocumentStatus.addUserDefinedSplitDocumentStates(List.of(configured(120, "X")), true);

        List<SplitDocumentStatus> states = SplitDocumentStatus.getSplitDocumentStates(null);
        assertEquals(14, states.size());
        assertEquals("X", states.get(0).toString());
    }

    @Test
    void newConfigurationMayGiveAKnownValueTheNameOfAnotherState()
    {
        // Value 5 is PRINTABLE (see parsesPredefinedNamesAndNumbers); configured under the name
        // PRINTED with true, it becomes the first entry with that name.
        SplitDocumentStatus.addUserDefinedSplitDocumentStates(List.of(configured(5, "PRINTED")), true);

        assertEquals("PRINTED", SplitDocumentStatus.getSplitDocumentStates(null).get(0).toString());
    }
}
