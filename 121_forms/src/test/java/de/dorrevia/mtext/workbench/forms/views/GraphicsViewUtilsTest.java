/*
 * Builds a page with two graphics, a rectangle and then an ellipse, from source text and builds
 * the designer model for it. It then takes the rectangle's designer object and moves it with a
 * null successor and the page's root syntax. The test passes when the page's syntax lists the
 * ellipse before the rectangle.
 */
package de.dorrevia.mtext.workbench.forms.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.forms.XvfbDisplay;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerPageInfo;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.ModelFactory;
import de.dorrevia.mtext.workbench.forms.model.VectorGraphicObject;

import java.io.StringReader;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * The graphics view moves a form's graphic in the page's syntax tree. SWT runs on the Xvfb display
 * that the surefire configuration names; skipped where Xvfb is missing.
 */
class GraphicsViewUtilsTest {

    @Test
    void aGraphicDroppedBehindTheLastOneEndsThePage() throws Exception {
        Display swt = XvfbDisplay.open();
        try {
            // two graphics on one page: a rectangle, then an ellipse
            SourceCode source = new SourceCode();
            // Each graphic is a .GRF line followed by its .IMAGE line; the rectangle comes first
            // in the text, the ellipse second.
            source.read(new StringReader(".DSC Form\n.GRF .DBR 7/4 25/39\n.IMAGE Url=MGRAF anchorX=ABSOLUTE anchorY=ABSOLUTE\n"
                + ".GRF .ELL 23/28 9/18\n.IMAGE Url=MGRAF anchorX=ABSOLUTE anchorY=ABSOLUTE\n"));
            MTextDocumentSyntax syntax = new MTextSyntaxTreeFactory()
                .buildSyntaxTree(DocumentName.fromResourceName("Models/Form"), source);
            FormsDesignerPageInfo page = new FormsDesignerPageInfo(null, new Rectangle(0, 0, 11906, 16838), 0,
                syntax, 0, null);
            // Children 1 and 2 of the tree are taken as the two graphics, in source order.
            ISyntaxElement first = syntax.getChild(1);
            ISyntaxElement second = syntax.getChild(2);
            // The page is given both elements before the root is built on it, so the model built
            // below can hold objects for them.
            page.addElement(first);
            page.addElement(second);
            DesignerObjectRoot root = new DesignerObjectRoot(page);
            new ModelFactory().createModel(root);
            VectorGraphicObject graphic = null;
            // Matches by identity against the rectangle's element and stops at the first hit; if
            // no child matched, graphic stays null and the move gets null.
            for (int i = 0; i < root.getChildCount() && graphic == null; i++) {
                if (root.getChild(i).getElement() == first) {
                    graphic = (VectorGraphicObject) root.getChild(i);
                }
            }

            // dropped behind the last graphic, so there is no successor
            GraphicsViewUtils.moveDesignerObject(graphic, null, root.getRootSyntax(), root);
            // The move reverses the source order: the ellipse is now child 0 and the rectangle
            // child 1.
            ISyntaxElement pageSyntax = root.getRootSyntax();
            assertEquals(List.of(second, first), List.of(pageSyntax.getChild(0), pageSyntax.getChild(1)));
        } finally {
            // Disposed in finally so that a failed assertion still frees the display.
            swt.dispose();
        }
    }
}
