/*
 * End-to-end tests of the designer model over a small form whose graphic holds a rectangle, an
 * ellipse and a text window. The root helper parses model text, places its graphic element on a
 * page, and lets ModelFactory build designer objects under a DesignerObjectRoot. The first test
 * runs three commands through a GEF CommandStack and compares the rewritten source lines with the
 * edited model text. It then undoes everything and expects the original text. The other tests
 * check a text round trip and the combining of text-window lines into a text frame. Each test
 * opens Xvfb first and disposes the display in finally.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.syntax.AtomTextLineSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.forms.XvfbDisplay;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerPageInfo;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.EllipseObject;
import de.dorrevia.mtext.workbench.forms.model.ModelFactory;
import de.dorrevia.mtext.workbench.forms.model.RoundedRectangleObject;
import de.dorrevia.mtext.workbench.forms.model.TextChunkObject;
import de.dorrevia.mtext.workbench.forms.model.TextFrameObject;
import de.dorrevia.mtext.workbench.forms.model.TextWindowObject;

import java.io.StringReader;
import java.util.List;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * The forms designer reads a model's vector graphic into designer objects, changes them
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
        Display swt = XvfbDisplay.open();
        try {
            SourceCode source = new SourceCode();
            source.read(new StringReader(MODEL));
            MTextDocumentSyntax syntax = new MTextSyntaxTreeFactory()
                .buildSyntaxTree(DocumentName.fromResourceName("Models/Form"), source);
            // as the content manager places the test document's graphic on its page
            FormsDesignerPageInfo page = new FormsDesignerPageInfo(null, new Rectangle(0, 0, 11906, 16838), 0,
                syntax, 0, null);
            // Child 1 is the graphic element following the .DSC line; only it goes onto the page.
            page.addElement(syntax.getChild(1));
            DesignerObjectRoot root = new DesignerObjectRoot(page);
            new ModelFactory().createModel(root);

            RoundedRectangleObject rectangle = find(root, RoundedRectangleObject.class);
            EllipseObject ellipse = find(root, EllipseObject.class);
            // The text chunk belongs to the text window, not the root, so find is applied twice.
            TextChunkObject chunk = find(find(root, TextWindowObject.class), TextChunkObject.class);
            assertEquals("Name", chunk.getText());

            CommandStack stack = new CommandStack();
            // Worked numbers with 400 twips as 14 units: the x move adds 14 to left (4 to 18) and
            // right (39 to 53). The height growth adds 14 to bottom (25 to 39), and top stays 7.
            stack.execute(new SetBoundsCommand(rectangle, new Point(400, 0), new Dimension(0, 400)));
            // Changes the .TXL line's text from Name to Customer.
            stack.execute(new SetTextCommand(chunk, "Customer"));
            // Deleting the ellipse drops its whole .ELL line from the source; findParent supplies
            // the container to delete from.
            stack.execute(new DeleteCommand(root.findParent(ellipse), ellipse, null));
            // DBR is top/left bottom/right (Y/X) in MGraf units: 400 twips are 14 of them
            assertEquals(MODEL.replace(".DBR 7/4 25/39", ".DBR 7/18 39/53").replace(".GRF .ELL 23/28 9/18\n", "")
                .replace(".TXL Name", ".TXL Customer"), text(source));

            // Undoes in reverse order until the stack is empty, so all three changes are reverted.
            while (stack.canUndo()) {
                stack.undo();
            }
            // Exact equality with MODEL means every line, and the order of the lines, came back.
            assertEquals(MODEL, text(source));
        } finally {
            swt.dispose();
        }
    }

    @Test
    void textEndingInALineBreakKeepsItsLastEmptyLine() throws Exception {
        Display swt = XvfbDisplay.open();
        try {
            TextChunkObject chunk = find(find(root(MODEL), TextWindowObject.class), TextChunkObject.class);
            // A trailing line separator must survive setText and getText, so the final empty line
            // is not dropped.
            String text = "Customer" + Constants.getSystemLineSeparator();
            chunk.setText(text);
            assertEquals(text, chunk.getText());
        } finally {
            swt.dispose();
        }
    }

    @Test
    void combiningWithSpacesRejoinsAHyphenatedWord() throws Exception {
        Display swt = XvfbDisplay.open();
        try {
            // The hyphen at the end of "ab-" is removed and "cd" joins without a space.
            assertEquals("<F0>abcd", combine("ab-", "cd"));
            // an empty line after the hyphenated one
            assertEquals("<F0>ab x", combine("ab-", "", "x"));
        } finally {
            swt.dispose();
        }
    }

    /** The text line of the frame that the lines of the form's text window are combined into. */
    private static String combine(String... lines) throws Exception {
        // String.join puts each line on its own .TXL graphic line; ("ab-", "cd") gives ".TXL
        // ab-\n.GRF .TXL cd".
        DesignerObjectRoot root = root(MODEL.replace(".TXL Name", ".TXL " + String.join("\n.GRF .TXL ", lines)));
        TextWindowObject window = find(root, TextWindowObject.class);
        TextFrameObject frame = new TextFrameObject();
        new CombinedTextFieldsContent().combineTextFields(List.of(window), frame, root, true);
        // The frame's syntax is searched for its first text line.
        return lineText(frame.getElement());
    }

    /**
     * Depth-first search that returns the first AtomTextLineSyntax's text, or null when the
     * subtree has none.
     */
    private static String lineText(ISyntaxElement element) {
        if (element instanceof AtomTextLineSyntax) {
            return ((AtomTextLineSyntax) element).getLineText();
        }
        String text = null;
        // The loop stops as soon as a child subtree yields text.
        for (int i = 0; i < element.getChildCount() && text == null; i++) {
            text = lineText(element.getChild(i));
        }
        return text;
    }

    private static DesignerObjectRoot root(String model) throws Exception {
        SourceCode source = new SourceCode();
        source.read(new StringReader(model));
        MTextDocumentSyntax syntax = new MTextSyntaxTreeFactory()
            .buildSyntaxTree(DocumentName.fromResourceName("Models/Form"), source);
        FormsDesignerPageInfo page = new FormsDesignerPageInfo(null, new Rectangle(0, 0, 11906, 16838), 0,
            syntax, 0, null);
        page.addElement(syntax.getChild(1));
        DesignerObjectRoot root = new DesignerObjectRoot(page);
        new ModelFactory().createModel(root);
        return root;
    }

    /**
     * Searches direct children only and returns the first match; an AssertionError fails the test
     * when there is none.
     */
    private static <T> T find(ContainerObject parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            DesignerObject child = parent.getChild(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Rejoins the source lines with a newline after each, matching MODEL's trailing newline, so
     * whole texts compare exactly.
     */
    private static String text(SourceCode source) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < source.size(); i++) {
            result.append(source.get(i).getText()).append('\n');
        }
        return result.toString();
    }
}
