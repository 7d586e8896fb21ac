package de.dorrevia.mtext.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FolderNameTest {

    @Test
    void resolvesRelativeNameAgainstRoot() {
        FolderName root = new FolderName("\\");

        assertEquals(new FolderName("\\Post"), root.resolve(FolderName.fromPath("Post")));
    }
}
