/*
 * Checks that MTextFactory.connect reports a server factory class that cannot be loaded, named
 * through a system property, as an MTextException. Its message must name the class, and its cause
 * must be FactorySupport.FactoryNotFoundException.
 */
package de.dorrevia.mtext.api.server;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.api.MTextException;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class MTextFactoryTest
{
    private static final String PROPERTY_SERVER_FACTORY = "de.dorrevia.mtext.api.client.ServerFactory";

    @Test
    void connectFailsWithMTextExceptionWhenTheFactoryCannotBeLoaded()
    {
        // System properties are process-wide, so the clearProperty call in finally removes the
        // unknown class again even when an assertion fails.
        System.setProperty(PROPERTY_SERVER_FACTORY, "de.dorrevia.mtext.api.server.NoSuchServerFactory");
        try
        {
            MTextException e = assertThrows(MTextException.class,
                () -> MTextFactory.connect("user", "password", new Properties()));
            assertTrue(e.getMessage().contains("de.dorrevia.mtext.api.server.NoSuchServerFactory"), e.getMessage());
            assertInstanceOf(FactorySupport.FactoryNotFoundException.class, e.getCause());
        }
        finally
        {
            System.clearProperty(PROPERTY_SERVER_FACTORY);
        }
    }
}
