/*
 * Tests the legacy translation reading in two ways. One test fills a TranslationResource directly
 * from text. The other runs LegacyTranslationResolver over an in-memory ResourceLoaderContext,
 * whose documents come from a map of file name to content. That test then checks that lookups for
 * two metadata documents each read their own file.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import java.util.Map;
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
        // The text has a tab-indented entry, then the line remark with no separator, then
        // name=Name. The loader must neither drop the indented key nor lose the entry that follows
        // the bare line.
        translations.loadFrom(new Resource(new DocumentName("\\names_de.translation"),
                "\tgreeting=Hallo\nremark\nname=Name\n"));

        assertEquals("Hallo", translations.getValue("greeting"));
        assertEquals("Name", translations.getValue("name"));
    }

    /** A lookup for a second metadata document reads that document's translations, not the first one's. */
    @Test
    void eachMetadataDocumentGivesItsOwnTranslations() throws Exception {
        // Both files define title, with different values, so a lookup that reused the first file's
        // translations would give A twice.
        Map<String, String> files = Map.of("a_de.translation", "title=A\n", "b_de.translation", "title=B\n");
        // Serves documents from the files map by name. A name missing from the map gives a
        // Resource with null content.
        ResourceLoaderContext loader = new ResourceLoaderContext() {
            @Override
            public Resource loadResource(FolderName base, DocumentName resourceName) {
                return new Resource(resourceName, files.get(resourceName.getName()));
            }

            @Override
            public DocumentName[] findTranslationResources(DocumentName resourceName) {
                // Names one German translation document per resource, built from the resource's
                // name plus _de.translation. That name is the key later looked up in files.
                return new DocumentName[] { new DocumentName("\\" + resourceName.getName() + "_de.translation") };
            }

            @Override
            public DocumentName[] listResources(FolderName base, DocumentName resourceName) {
                return new DocumentName[0];
            }

            @Override
            public ResourceLoader getResourceLoader() {
                return null;
            }
        };
        // The resolver is built for the model document \model, but the lookups below ask for the
        // documents \a and \b.
        LegacyTranslationResolver resolver = new LegacyTranslationResolver(loader, new DocumentName("\\model"));

        assertEquals("A", resolver.findTranslations("title", new DocumentName("\\a"))[0].getValue());
        // The second lookup must give B, proving the resolver did not keep the translations loaded
        // for \a.
        assertEquals("B", resolver.findTranslations("title", new DocumentName("\\b"))[0].getValue());
    }
}
