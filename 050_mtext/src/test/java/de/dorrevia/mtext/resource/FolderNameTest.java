/*
 * Checks that FolderName resolves a relative path against the root and that isPathValid counts a
 * name's length in UTF-8 bytes.
 */
package de.dorrevia.mtext.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FolderNameTest {

    @Test
    void resolvesRelativeNameAgainstRoot() {
        FolderName root = new FolderName("\\");

        // Resolving against the single-backslash root gives \Post, with no doubled separator.
        assertEquals(new FolderName("\\Post"), root.resolve(FolderName.fromPath("Post")));
    }

    @Test
    void countsCharactersOutsideTheBasicPlaneAsFourBytes() {
        // 32 emoji are 128 UTF-8 bytes, the longest folder name allowed.
        assertTrue(FolderName.isPathValid("\\" + "\uD83D\uDE00".repeat(32), false));
    }
}
