package de.dorrevia.mtext.workbench.forms.model.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerPageInfo;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.EllipseObject;
import de.dorrevia.mtext.workbench.forms.model.ModelFactory;
import de.dorrevia.mtext.workbench.forms.model.RoundedRectangleObject;
import de.dorrevia.mtext.workbench.forms.model.TextChunkObject;
import de.dorrevia.mtext.workbench.forms.model.TextWindowObject;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * E24: the forms designer reads a model's vector graphic into designer objects, changes them
 * through its commands on the command stack, the graphic lines are written anew, and undo gives
 * back the model text. SWT runs on the Xvfb display that the surefire configuration names (the
 * vector graphic model reads the display's DPI); skipped where Xvfb is missing.
 */
class FormsDesignerCommandsTest {
    // a form's graphic as the designer writes it: a rectangle, an ellipse and a text window
    private static final String MODEL = ".DSC Form\n"
        + ".GRF .RGB 6 0/0/0\n"
        + ".GRF .RGB 0 255/255/255\n"
        + ".GRF .LNA 0.0cm/0/6 0/1\n"
        + ".GRF .CAA 1/0/0\n"
        + ".GRF .APV \n"
        + ".GRF .DBR 7/4 25/39\n"
        + ".GRF .ELL 23/28 9/18\n"
        + ".GRF .TCW 339/18 423/0\n"
        + ".GRF .RGB TEXT 0/0/0\n"
        + ".GRF .FTN ARIAL\n"
        + ".GRF .TSP L/L\n"
        + ".GRF .TXL Name\n"
        + ".IMAGE Url=MGRAF anchorX=ABSOLUTE anchorY=ABSOLUTE\n";

    @Test
    void commandsRewriteTheGraphicLinesAndUndoRestoresThem() throws Exception {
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
            SourceCode source = new SourceCode();
            source.read(new StringReader(MODEL));
            MTextDocumentSyntax syntax = new MTextSyntaxTreeFactory()
                .buildSyntaxTree(DocumentName.fromResourceName("Models/Form"), source);
            // as the content manager places the test document's graphic on its page
            FormsDesignerPageInfo page = new FormsDesignerPageInfo(null, new Rectangle(0, 0, 11906, 16838), 0,
                syntax, 0, null);
            page.addElement(syntax.getChild(1));
            DesignerObjectRoot root = new DesignerObjectRoot(page);
            new ModelFactory().createModel(root);

            RoundedRectangleObject rectangle = find(root, RoundedRectangleObject.class);
            EllipseObject ellipse = find(root, EllipseObject.class);
            TextChunkObject chunk = find(find(root, TextWindowObject.class), TextChunkObject.class);
            assertEquals("Name", chunk.getText());

            CommandStack stack = new CommandStack();
            stack.execute(new SetBoundsCommand(rectangle, new Point(400, 0), new Dimension(0, 400)));
            stack.execute(new SetTextCommand(chunk, "Customer"));
            stack.execute(new DeleteCommand(root.findParent(ellipse), ellipse, null));
            // DBR is top/left bottom/right (Y/X) in MGraf units: 400 twips are 14 of them
            assertEquals(MODEL.replace(".DBR 7/4 25/39", ".DBR 7/18 39/53").replace(".GRF .ELL 23/28 9/18\n", "")
                .replace(".TXL Name", ".TXL Customer"), text(source));

            while (stack.canUndo()) {
                stack.undo();
            }
            assertEquals(MODEL, text(source));
        } finally {
            swt.dispose();
        }
    }

    private static <T> T find(ContainerObject parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            DesignerObject child = parent.getChild(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String text(SourceCode source) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < source.size(); i++) {
            result.append(source.get(i).getText()).append('\n');
        }
        return result.toString();
    }
}
