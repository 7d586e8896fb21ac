/*
 * Checks that the UI's database provider, with no global context named, opens the local document
 * store and creates the .dorrevia folder in the user's home. The home is redirected to a temporary
 * folder, so the store is created there.
 */
package de.dorrevia.mtext.editor.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.mtext.docstore.provider.IDocumentDatabaseProvider;
import de.dorrevia.mtext.docstore.storage.DocumentDatabase;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Without a global context the editor's UI opens the local document store in its default folder,
 * .dorrevia in the user's home.
 */
class LocalStoreWithoutGlobalContextTest {

    @TempDir
    File home;

    @Test
    void opensTheStoreInTheDefaultFolder() throws Exception {
        // The test is skipped when either the property or the SERIEM variable could name a global
        // context, since then the default folder isn't used.
        assumeTrue(System.getProperty("dorrevia.env.globalcontext") == null && System.getenv("SERIEM") == null,
                "a global context is named here");
        // Pointing user.home at the temporary folder is what puts .dorrevia there.
        System.setProperty("user.home", home.getPath());
        // Derby's error log goes into the temporary folder too.
        System.setProperty("derby.stream.error.file", new File(home, "derby.log").getPath());

        IDocumentDatabaseProvider provider = UI.getInstance().getDatabaseProvider();
        DocumentDatabase database = provider.borrowDatabaseInstance();
        try {
            assertNotNull(database);
        } finally {
            provider.returnDatabaseInstance(database);
        }
        // The folder's existence is checked after the store has been opened.
        assertTrue(new File(home, ".dorrevia").isDirectory());
    }
}
