/*
 * Reads small model sources into a SourceCode, builds an MTextDocumentSyntax from each, and checks
 * which element type each line becomes. The first test covers a description, a text line, a
 * condition with its block and a model call. The second covers two graphic lines. The third checks
 * that a page-position command keeps its type and regenerates its source line unchanged.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SourceCode;

/**
 * The syntax tree that the builder's syntax check, the source editor and the syntax tree
 * view work on. Commands, text lines, a condition block with its lines and a model call each
 * become their element; the description becomes the document's.
 */
class MTextSyntaxTreeFactoryTest {

    @Test
    void buildsTheSyntaxTreeOfAModelSource() throws Exception {
        SourceCode source = new SourceCode();
        // Five lines give four top-level children. The .IF line, the Hello line and the .END line
        // become one condition element, so Hello is not a direct child of the root.
        source.read(new StringReader(".DSC Letter to customers\nDear customer,\n.IF A = 1\nHello\n.END\n#Models/Footer;x\n"));

        MTextDocumentSyntax root = new MTextSyntaxTreeFactory()
            .buildSyntaxTree(DocumentName.fromResourceName("Models/Letter"), source);

        assertEquals("Letter to customers", root.getDescription());
        assertEquals(4, root.getChildCount());
        assertInstanceOf(AtomDscSyntax.class, root.getChild(0));
        assertInstanceOf(AtomTextLineSyntax.class, root.getChild(1));
        ISyntaxElement condition = root.getChild(2);
        assertInstanceOf(EnhancedConditionSyntax.class, condition);
        // The condition's first child is the block of lines between .IF and .END. Here that is
        // only Hello, so the block holds one child.
        ISyntaxElement block = condition.getChild(0);
        assertInstanceOf(BlockCommandSyntax.class, block);
        assertEquals(1, block.getChildCount());
        assertInstanceOf(AtomTextLineSyntax.class, block.getChild(0));
        assertInstanceOf(AtomModelCallSyntax.class, root.getChild(3));
    }

    @Test
    void buildsAFilledShapeWhoseFillColorIsOutsideThePalette() throws Exception {
        SourceCode source = new SourceCode();
        // Per the test name, the .CAA line gives a fill color outside the palette. The test checks
        // only that the lines still build a vector graphic whose first child is the ellipse.
        source.read(new StringReader(".GRF .CAA 1/20\n.GRF .ELL 100/100 50/50\n"));

        MTextDocumentSyntax root = new MTextSyntaxTreeFactory()
            .buildSyntaxTree(DocumentName.fromResourceName("Models/Letter"), source);

        ISyntaxElement graphic = root.getChild(0);
        assertInstanceOf(GrfVectorGraphicSyntax.class, graphic);
        assertInstanceOf(GrfEllipseSyntax.class, graphic.getChild(0));
    }

    @Test
    void keepsAVerticalPagePositionVertical() throws Exception {
        SourceCode source = new SourceCode();
        source.read(new StringReader(".OCL PAGE_CONTROL PAGE_POSY=20\n"));

        MTextDocumentSyntax root = new MTextSyntaxTreeFactory()
            .buildSyntaxTree(DocumentName.fromResourceName("Models/Letter"), source);

        assertInstanceOf(AtomOclPagePosYSyntax.class, root.getChild(0));
        // The regenerated line must match the source text character for character, PAGE_POSY and
        // its value included.
        assertEquals(".OCL PAGE_CONTROL PAGE_POSY=20", ((AtomOclPagePosYSyntax) root.getChild(0)).generateLine());
    }
}
