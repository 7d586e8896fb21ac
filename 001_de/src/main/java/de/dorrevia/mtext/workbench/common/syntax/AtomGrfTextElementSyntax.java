package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Abstract base class for GRF syntax atoms which represent single elements in a text block.
 */
public abstract class AtomGrfTextElementSyntax extends AbstractGrfSyntax {
   // ----- implementation ----------------------------------------

    /** 
     * Constructor.
     */
    public AtomGrfTextElementSyntax(ISyntaxElement parent, ISourceSnippet snippet, MGrafCommand grafCommand, Object tag) {
        super(parent, snippet, grafCommand, tag);
        // Both constructors set sort order 100, above the -1 of the color atoms. A new constructor
        // must do the same.
        setSortOrder(100);
    }

    /** 
     * Constructor.
     */
    public AtomGrfTextElementSyntax(ISyntaxElement parent, ISourceSnippet snippet, MGrafCommand grafCommand) {
        super(parent, snippet, grafCommand);
        setSortOrder(100);
    }

    /**
     * Returns the text line.
     */
    public abstract String getTextLine();

}
