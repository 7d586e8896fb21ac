/*
 * Checks that each listed ComponentId comes back as the same constant from its id and from its
 * toString name, and how unmatched input maps.
 */
package de.dorrevia.notifications.api;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ComponentIdTest {

    @Test
    void idsAndNamesFromTheWireMapBackToTheSharedConstants() {
        ComponentId[] all = {ComponentId.SERVER, ComponentId.TEXT, ComponentId.USER, ComponentId.CLIENT,
                ComponentId.INSTALLER, ComponentId.LISTKEEPER, ComponentId.RESOURCESTORE,
                ComponentId.ACTIVATION_LISTENER, ComponentId.CONTENTHUB};
        for (ComponentId id : all) {
            assertSame(id, ComponentId.getFromId(id.getId()));
            assertSame(id, ComponentId.getFromName(id.toString()));
        }
        assertSame(ComponentId.UNKNOWN, ComponentId.getFromId(3));
        // The name lookup goes by toString, which for INSTALLER is not the bare constant name, so
        // this gives UNKNOWN.
        assertSame(ComponentId.UNKNOWN, ComponentId.getFromName("INSTALLER"));
        // An unknown response type gives NONE rather than null.
        assertSame(NotificationResponseType.NONE, NotificationResponseType.getFromType(7));
        assertSame(NotificationResponseType.DATA, NotificationResponseType.getFromType(NotificationResponseType.RESPONSE_DATA));
    }
}
