/*
 * Checks that EmbeddedObjects finds a provider registered as CUSTOMERID when asked for customerid
 * while the default locale is Turkish.
 */
package de.dorrevia.mtext.format.dataprovider;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.api.databinding.DataProvider;

class EmbeddedObjectsTest {

    @Test
    void providerIsFoundIgnoringCaseUnderTurkishLocale() {
        Locale previous = Locale.getDefault();
        // In tr_TR, "I".toLowerCase() gives a dotless ı, so a lookup that converts case by the
        // default locale would miss.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            EmbeddedObjects objects = new EmbeddedObjects();
            DataProvider provider = new SimpleDataProvider("CUSTOMERID") {
                public String getValue() {
                    return "42";
                }
            };
            objects.addDataProvider(provider);

            assertSame(provider, objects.getDataProvider("customerid"));
        } finally {
            // The default locale is JVM-wide, so it is restored for the tests that follow.
            Locale.setDefault(previous);
        }
    }
}
