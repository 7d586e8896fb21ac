package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.jupiter.api.Test;

/**
 * The data model editor shows the details of the selected node; for a node that is neither
 * parent nor leaf (the model's root) they are the hidden check box and the deprecation combo. The
 * controls are made with SWT on the Xvfb display that the surefire configuration names; skipped
 * where Xvfb is missing.
 */
class DataModelNodeDetailsTest {

    @Test
    void theRootNodeShowsItsHiddenAndDeprecatedFields() throws Exception {
        String display = System.getenv("DISPLAY");
        assumeTrue(display != null && Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "No Xvfb here");
        new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp", "-terminate")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        File socket = new File("/tmp/.X11-unix/X" + display.substring(1));
        for (int i = 0; i < 50 && !socket.exists(); i++) {
            Thread.sleep(100);
        }
        Display swt = new Display();
        try {
            Shell shell = new Shell(swt);
            AbstractDataModelNodeDetailsComposite details = DataModelNodeDetailsFactory.createDataModelNodeDetails(
                AbstractDataModelNodeDetailsComposite.DataModelNodeDetailsType.EMPTY, shell, new FormToolkit(swt), null, null,
                false, false);
            assertEquals(AbstractDataModelNodeDetailsComposite.DataModelNodeDetailsType.EMPTY, details.getType());
            // the hidden check box, the deprecation label and its combo
            assertEquals(3, details.getChildren().length);
        } finally {
            swt.dispose();
        }
    }
}
