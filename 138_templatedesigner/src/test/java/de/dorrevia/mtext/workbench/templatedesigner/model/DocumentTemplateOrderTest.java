/*
 * Builds a template's syntax tree and a designer tree on it, edits the designer tree, and checks
 * that syntax elements follow the designer's child order.
 */
package de.dorrevia.mtext.workbench.templatedesigner.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.SingleLineSourceSnippet;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;

import org.junit.jupiter.api.Test;

/**
 * The template's syntax tree, which the source is written from, keeps the order the designer
 * shows.
 */
public class DocumentTemplateOrderTest {

    @Test
    public void firstDataProviderIsPlacedAfterTheHeader() {
        SourceCode source = new SourceCode();
        MTextDocumentSyntax root = new MTextDocumentSyntax(source, DocumentName.fromResourceName("Templates\\Letter.mtxt"));
        root.setLoading(true);
        // The header line is added and wrapped while the root's loading flag is set, and the flag
        // is cleared before the designer tree is made from the root.
        AtomDscSyntax dsc = new AtomDscSyntax(root, new SingleLineSourceSnippet(source, source.add(".DSC Letter", null)), "Letter");
        root.setLoading(false);
        DocumentTemplateObject template = (DocumentTemplateObject) DesignerObjectFactory.createDesignerObject(null, root, false);

        // Only the header comes before the new object, so its element is expected at index 1,
        // after the header at 0.
        AbstractDesignerObject uses = DesignerObjectFactory.createDesignerObject(template, UsesObject.class);

        assertEquals(0, root.indexOf(dsc));
        assertEquals(1, root.indexOf(uses.getElement()));
    }

    @Test
    public void lastItemMovedDownOutOfALoopIsPlacedAfterTheLoop() {
        MTextDocumentSyntax root = new MTextDocumentSyntax(new SourceCode(), DocumentName.fromResourceName("Templates\\Letter.mtxt"));
        DocumentTemplateObject template = (DocumentTemplateObject) DesignerObjectFactory.createDesignerObject(null, root, false);
        AbstractDesignerObject loop = DesignerObjectFactory.createDesignerObject(template, LoopObject.class);
        AbstractDesignerObject model = DesignerObjectFactory.createDesignerObject(loop, ModelObject.class);

        // The model is the loop's only and so last child, and moving it down takes it out of the
        // loop to the template level.
        model.moveDown();

        // With the loop at index 0 of the template, the model is expected at 1 in both trees.
        assertEquals(template.getChildren().indexOf(loop) + 1, template.getChildren().indexOf(model));
        assertEquals(root.indexOf(loop.getElement()) + 1, root.indexOf(model.getElement()));
    }
}
