/*
 * Checks that FileUtils.syncDirectory copies a source folder into a destination where a plain file
 * has the same name as that folder.
 */
package de.dorrevia.mtext.workbench.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Syncing a folder into a destination that already holds an older copy.
 */
class FileUtilsTest {

    @Test
    void replacesAFileByTheFolderOfTheSameName(@TempDir Path dir) throws Exception {
        Path src = Files.createDirectories(dir.resolve("src/pages"));
        Files.writeString(src.resolve("index.html"), "new");
        Path dest = Files.createDirectories(dir.resolve("dest"));
        // dest/pages is a file here. index.html can only appear under dest/pages after that file
        // has been replaced by a folder.
        Files.writeString(dest.resolve("pages"), "old file");

        FileUtils.syncDirectory(dir.resolve("src").toFile(), dest.toFile(), true);

        assertEquals("new", Files.readString(dest.resolve("pages/index.html")));
    }
}
