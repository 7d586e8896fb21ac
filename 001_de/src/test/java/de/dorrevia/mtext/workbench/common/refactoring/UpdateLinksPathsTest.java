package de.dorrevia.mtext.workbench.common.refactoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The name-only fields hold names already without extension, so the paths without extension keep
 * them as they are, also where a name holds dots.
 */
class UpdateLinksPathsTest {

    @Test
    void pathsWithoutExtensionKeepDottedFileNames() {
        UpdateLinksPaths paths = new UpdateLinksPaths();
        paths.oldAbsoluteFileName = paths.oldAbsoluteFileNameWithLibFolder = "doc\\report.v1.mtx";
        paths.newAbsoluteFileName = paths.newAbsoluteFileNameWithLibFolder = "doc\\report.v2.mtx";
        paths.oldRelativeInProjectFileName = "report.v1.mtx";
        paths.newRelativeInProjectFileName = "report.v2.mtx";
        paths.oldFileNameOnly = "report.v1";
        paths.newFileNameOnly = "report.v2";

        UpdateLinksPaths result = paths.getPathsWithoutExtension();

        assertEquals("report.v1", result.oldFileNameOnly);
        assertEquals("report.v2", result.newFileNameOnly);
    }
}
