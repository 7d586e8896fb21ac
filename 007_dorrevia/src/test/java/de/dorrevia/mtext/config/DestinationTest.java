/*
 * Checks that a new Destination's FOP configuration has a renderers/renderer child whose mime
 * attribute is the default output MIME type.
 */
package de.dorrevia.mtext.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The FOP configuration a destination starts with.
 */
class DestinationTest {

    @Test
    void defaultConfigurationNestsItsRenderer() throws Exception {
        String mime = new Destination().getFOPConfig().getChild("renderers").getChild("renderer").getAttribute("mime");
        assertEquals(DestinationConfiguration.getDefaultOutputMime(), mime);
    }
}
