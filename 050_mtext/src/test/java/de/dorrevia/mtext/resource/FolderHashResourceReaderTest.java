/*
 * Tests AbstractFolderHashResourceReader by subclassing it to collect what it reports, fed from an
 * in-memory LineSource. The text starts with the version line FH1, then one tab-separated line per
 * entry, R for a resource and F for a subfolder with its content hash. The reader turns each R
 * line into a ResourceInfo and each F line into a FolderInfo, in input order. A last test checks
 * how ResourceType maps file names to types.
 */
package de.dorrevia.mtext.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class FolderHashResourceReaderTest {

    /**
     * Keeps each callback's argument in arrival order, so assertions can pick entries by index.
     */
    static class Collector extends AbstractFolderHashResourceReader {
        final List<ResourceInfo> resources = new ArrayList<>();
        final List<FolderInfo> folders = new ArrayList<>();

        Collector(FolderName folderName) {
            super(folderName);
        }

        @Override
        public void addResource(ResourceInfo resourceInfo) {
            resources.add(resourceInfo);
        }

        @Override
        public void addFolder(FolderInfo folderInfo) {
            folders.add(folderInfo);
        }
    }

    /**
     * Adapts a string to LineSource; close has nothing to release because the text lives in
     * memory.
     */
    static LineSource lines(String text) {
        BufferedReader reader = new BufferedReader(new StringReader(text));
        return new LineSource() {
            @Override
            public String readLine() throws IOException {
                return reader.readLine();
            }

            @Override
            public void close() {
            }
        };
    }

    @Test
    void readsResourcesAndSubfoldersOfAProjectFolder() throws Exception {
        // The reader's folder is project Letters with subfolder Forms. Resources read here are
        // expected to get Letters as base, Forms\Offer.template as name and
        // \library\Letters\Forms\Offer.template as full name.
        Collector reader = new Collector(FolderName.fromPath("\\\\Letters\\Forms"));
        reader.load(lines("FH1\n"
                + "R\t7\t3\tOffer.template\th1\t\b\tOffer\t1000\tTONIC_TEMPLATE\t\n"
                + "R\t8\t1\tLogo.png\th2\tan\ttab\tLogo\t2000\tIMAGE\t\n"
                + "F\tArchive\th3\t\n"));

        ResourceInfo offer = reader.resources.get(0);
        assertEquals(FolderName.fromProjectName("Letters"), offer.getBase());
        assertEquals(new DocumentName(FolderName.fromPath("Forms"), "Offer.template"), offer.getName());
        assertEquals(new DocumentName("\\library\\Letters\\Forms\\Offer.template"), offer.getFullName());
        assertEquals("", offer.getDescription());
        assertEquals("Offer", offer.getTitle());
        assertEquals(ResourceType.TONIC_TEMPLATE, offer.getResourceType());
        // The change date field 1000 is expected as new Date(1000), so it is read as milliseconds.
        assertEquals(new Date(1000), offer.getChangeDate());
        assertEquals(3, offer.getVersionNumber());
        // a description holding a tab is read again from the end of the line
        assertEquals(ResourceType.IMAGE, reader.resources.get(1).getResourceType());
        assertEquals(new Date(2000), reader.resources.get(1).getChangeDate());

        FolderInfo archive = reader.folders.get(0);
        // The subfolder's name is the reader's folder with the F line's name Archive appended.
        assertEquals(FolderName.fromPath("\\\\Letters\\Forms\\Archive"), archive.getFolderName());
        assertEquals("h3", archive.getContentHash());
    }

    @Test
    void rejectsWrongVersionAndEmptyLines() {
        Collector reader = new Collector(FolderName.fromPath("\\\\Letters"));
        // Any version line other than FH1 is rejected with an IOException.
        assertThrows(IOException.class, () -> reader.load(lines("FH0\n")));
        // An empty line between the header and an entry is rejected as well.
        assertThrows(IOException.class, () -> reader.load(lines("FH1\n\nF\tx\th\n")));
    }

    @Test
    void resourceTypeFollowsFileName() {
        assertEquals(ResourceType.DOCUMENT, ResourceType.fromFilename("Letter.mtx"));
        assertEquals(ResourceType.TEMPLATE, ResourceType.fromFilename("Letter.mtxt"));
        assertEquals(ResourceType.FOLDER_HASH, ResourceType.fromFilename(".list"));
        // Matching ignores case, since the upper-case .PNG still gives IMAGE.
        assertEquals(ResourceType.IMAGE, ResourceType.fromFilename("logo.PNG"));
        // .proc is appended although the name already holds a dot, because v2 is not taken as an
        // extension.
        assertEquals("calc.v2.proc", ResourceType.PROCEDURE.appendDefaultExtension("calc.v2", false));
    }
}
