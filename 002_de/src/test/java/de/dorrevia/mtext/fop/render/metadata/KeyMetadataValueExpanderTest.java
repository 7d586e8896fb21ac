/*
 * Checks that a multi-line XMP template keeps its text, line breaks and indentation around the
 * expanded variables.
 */
package de.dorrevia.mtext.fop.render.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.format.render.metadata.DocumentKeys;

import org.junit.jupiter.api.Test;

/**
 * The value template of a metadata item is copied with its variables expanded.
 */
class KeyMetadataValueExpanderTest {

    @Test
    void multiLineTemplateKeepsTheTextAroundItsVariables() {
        // The expansion is replaced so that each variable shows up as its name in angle brackets;
        // for example, ${title} becomes <title>. The keys are never read, so null is passed.
        KeyMetadataValueExpander expander = new KeyMetadataValueExpander() {
            @Override
            protected boolean expandVariable(String name, DocumentKeys keys, StringBuffer buffer) {
                buffer.append("<" + name + ">");
                return true;
            }
        };

        KeyValue value = expander.getValue("<x:xmpmeta>\n  <dc:title>${title}</dc:title>\n  <dc:creator>${author}"
                + "</dc:creator>\n</x:xmpmeta>", null);

        assertEquals("<x:xmpmeta>\n  <dc:title><title></dc:title>\n  <dc:creator><author></dc:creator>\n</x:xmpmeta>",
                value.getValue());
    }
}
