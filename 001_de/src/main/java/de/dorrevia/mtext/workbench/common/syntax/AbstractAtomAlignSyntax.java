package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Base for one-line commands that carry a paragraph alignment. Subclasses report which alignment
 * they stand for through getAlign().
 */
public abstract class AbstractAtomAlignSyntax extends AtomMTextSyntax
{
	/**
	 * Constructor for a syntax element that is represented by one line in the source code.
	 * @param parent
	 * @param snippet source code representation for this syntax element
	 * @param operationCode MText command used to generate this syntax element
	 * @param tag
	 */
	public AbstractAtomAlignSyntax(ISyntaxElement parent, ISourceSnippet snippet, MTextCommand operationCode, Object tag)
	{
		super(parent, snippet, operationCode, tag);
	}

	public abstract ParagraphAlign getAlign();
}
