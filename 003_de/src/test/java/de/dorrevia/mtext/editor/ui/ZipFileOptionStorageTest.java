/*
 * Checks that storing options with ZipFileOptionStorage into a folder that does not exist returns
 * without creating that folder; a JUnit temporary directory serves as its parent.
 */
package de.dorrevia.mtext.editor.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Storing options into a folder where the archive cannot be created.
 */
class ZipFileOptionStorageTest {

    @TempDir
    File dir;

    @Test
    void storeIntoAMissingFolderReturnsWithoutArchive() {
        // Only the name is joined to the temporary directory; the folder itself is never created.
        File folder = new File(dir, "missing");
        ZipFileOptionStorage storage = new ZipFileOptionStorage(true, null, null, "options", folder);

        storage.store();

        assertFalse(folder.exists());
    }
}
