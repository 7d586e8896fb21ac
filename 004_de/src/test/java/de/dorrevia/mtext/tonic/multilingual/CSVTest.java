package de.dorrevia.mtext.tonic.multilingual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.multilingual.CSVTranslationEntry.TranslationPair;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A translation table read back from a spreadsheet gives one entry per row.
 */
class CSVTest {

    /** A row may end after its text cell, without the outdated cell. */
    @Test
    void rowWithoutOutdatedCellKeepsItsTranslation() throws Exception {
        List<CSVTranslationEntry> entries = CSV.decode("Resource path;Text (default);Text (de);Outdated (de)\n"
                + "/demo/Letter.template;Dear customer;Sehr geehrter Kunde\n");

        assertEquals(1, entries.size());
        TranslationPair translation = entries.get(0).getTranslations().get(0);
        assertEquals("Sehr geehrter Kunde", translation.getContent());
    }
}
