package de.dorrevia.mtext.tonic.data.serialize.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import org.junit.jupiter.api.Test;

/**
 * Every entry of a legacy translation file is read, whatever the lines around it hold.
 */
class LegacyTranslationResolverTest {

    /** A tab-indented entry and the entry after a line without separator are both read. */
    @Test
    void readsIndentedEntryAndEntryAfterBareKey() throws Exception {
        LegacyTranslationResolver.TranslationResource translations =
                new LegacyTranslationResolver.TranslationResource(Language.GERMAN);
        translations.loadFrom(new Resource(new DocumentName("\\names_de.translation"),
                "\tgreeting=Hallo\nremark\nname=Name\n"));

        assertEquals("Hallo", translations.getValue("greeting"));
        assertEquals("Name", translations.getValue("name"));
    }
}
