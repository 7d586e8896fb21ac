/*
 * Checks that printDocumentContent leaves the caller's print parameters unchanged even when the
 * print fails. A WorkspaceServerSideProvider subclass supplies a formatter factory with a default
 * configuration and a dummy user information provider, so printing runs locally.
 */
package de.dorrevia.mtext.editor.ui;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.workbench.common.provider.WorkspaceServerSideProvider;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class LocalServerSideProviderTest {

    @Test
    void printingLeavesThePrintParametersAsTheyWere() {
        // Only these two hooks are overridden; all other behaviour comes from
        // WorkspaceServerSideProvider.
        LocalServerSideProvider provider = new WorkspaceServerSideProvider() {
            @Override
            protected MTextFormatterFactory getConfiguredFormatterFactory() {
                return new MTextFormatterFactory(null, null, new FormatterConfiguration());
            }

            @Override
            protected DocumentUserInformationProvider getDocumentUserInformation() {
                return new DummyUserInformationProvider();
            }
        };
        MultiProperties printParams = new MultiProperties();
        // A marker entry whose value must be the same after the call.
        printParams.setProperty("*90", "x");
        DocumentName name = new DocumentName("\\DEMO\\DEMO\\LETTER");

        // No destination is configured, so formatting fails after the parameters are handed over.
        assertThrows(OperationFailedException.class, () -> provider.printDocumentContent("printer", null, null,
                name, printParams, new DocumentMetadata(name), new SourceContent(new StringReader("")), null));

        // The value has to be "x" again, so the provider didn't overwrite or remove the caller's
        // entry.
        assertTrue("x".equals(printParams.get("*90")));
    }
}
