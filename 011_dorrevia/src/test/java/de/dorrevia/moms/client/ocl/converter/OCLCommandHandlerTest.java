/*
 * Checks the targets, sheets and TRAY settings of the control job built from OCL lines, including
 * a parameter set on a virtual target. It also checks that a document without targets and a
 * malformed target line both throw ExtensionException.
 */
package de.dorrevia.moms.client.ocl.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.moms.controljob.model.Set;
import de.dorrevia.moms.controljob.model.Sheet;
import de.dorrevia.moms.controljob.model.Target;

import org.junit.jupiter.api.Test;

/**
 * Feeds OCL lines of a two-page document to the handler, as the document server does, and reads
 * the control job it builds.
 */
class OCLCommandHandlerTest {

    /**
     * Mirrors the call order the handler expects: context first, then documentStarted, then for
     * each page pageStarted, its lines and pageEnded, and finally documentEnded.
     */
    private static ControlJob run(String[] firstPageOcl, String[] secondPageOcl) throws ExtensionException {
        OCLCommandHandler handler = new OCLCommandHandler();
        ExtensionContext context = new ExtensionContext();
        handler.setContext(context);
        handler.documentStarted();
        // Both pages always run, even when a page's array is empty, so every job built here has
        // two pages.
        for (String[] pageOcl : new String[][] {firstPageOcl, secondPageOcl}) {
            handler.pageStarted();
            for (String ocl : pageOcl) {
                handler.handleOCL(ocl);
            }
            handler.pageEnded();
        }
        handler.documentEnded();
        return (ControlJob) context.getUserData().get(OCLCommandHandler.CTX_CTRL_JOB_OBJECT_KEY);
    }

    /**
     * Counts only the Sheet elements among a target's control elements.
     */
    private static long sheets(Target target) {
        return target.getControlElements().stream().filter(e -> e instanceof Sheet).count();
    }

    @Test
    void targetsAndParametersBecomeControlJob() throws Exception {
        ControlJob controlJob = run(
                new String[] {"MSPLIT PRINTER ORIG 1 PRN ON", "MSPLIT ARCHIVE ORIG 1 ON", "MSPLIT ARCHIVE ORIG 1 OFF",
                        "MSPLIT PARA PRN TRAY = 2"},
                new String[0]);

        assertEquals(2, controlJob.getPages().size());
        Target printer = controlJob.getTargets().get(0);
        Target archive = controlJob.getTargets().get(1);
        assertEquals("PRN", printer.getTargetId());
        // The printer, switched on during page one, gets a sheet on both pages. The archive,
        // switched on and then off during page one, gets a sheet for one page only.
        assertEquals(2, sheets(printer));
        assertEquals(1, sheets(archive));
        // Finds the TRAY Set that PARA PRN TRAY = 2 placed on the printer; its value is the string
        // 2.
        Set tray = (Set) printer.getControlElements().stream()
                .filter(e -> e instanceof Set && "TRAY".equals(((Set) e).getParameter())).findFirst().orElseThrow();
        assertEquals("2", tray.getValue());
    }

    @Test
    void parametersOfAVirtualTargetReachTheTargetAddedOnALaterPage() throws Exception {
        // The parameter is set on virtual target V on page one, and V is joined to PRN only on
        // page two, yet the setting must still reach the printer.
        ControlJob controlJob = run(
                new String[] {"MSPLIT PRINTER ORIG 1 PRN ON", "MSPLIT VIRTUAL V ON", "MSPLIT PARA V TRAY = 2"},
                new String[] {"MSPLIT ADD V PRN"});

        Target printer = controlJob.getTargets().get(0);
        Set tray = (Set) printer.getControlElements().stream()
                .filter(e -> e instanceof Set && "TRAY".equals(((Set) e).getParameter())).findFirst().orElseThrow();
        assertEquals("2", tray.getValue());
    }

    @Test
    void documentWithoutTargetsIsRejected() {
        // Two empty pages yield no target, which ends in an ExtensionException.
        assertThrows(ExtensionException.class, () -> run(new String[0], new String[0]));
    }

    @Test
    void wrongTargetSyntaxIsRejected() {
        // The line has ORIGINAL in place of ORIG and no target id.
        assertThrows(ExtensionException.class,
                () -> run(new String[] {"MSPLIT PRINTER ORIGINAL 1 ON"}, new String[0]));
    }
}
