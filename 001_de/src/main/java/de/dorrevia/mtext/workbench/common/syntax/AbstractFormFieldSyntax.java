/*
 * Leaves the id, the generated id base and the atom to subclasses. It stores a plain int document
 * position, which is 0 until setDocumentPosition is called.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public abstract class AbstractFormFieldSyntax extends ComplexMTextSyntax implements IIdentifiableSyntax
{
	/**
	 * This class never reads or checks it; the value set is returned unchanged.
	 */
	private int mDocumentPosition;

	public AbstractFormFieldSyntax(ISyntaxElement parent, ISourceSnippet snippet)
	{
		super(parent, snippet);
	}

	public AbstractFormFieldSyntax(ISyntaxElement parent, ISourceCode sourceCode)
	{
		super(parent, sourceCode);
	}

	@Override
	public abstract String getId(boolean generated);

	@Override
	public abstract void setId(String id);

	@Override
	public abstract String getGeneratedIdBase();

	public abstract IAtomFormFieldSyntax getAtom();

	public int getDocumentPosition()
	{
		return mDocumentPosition;
	}

	public void setDocumentPosition(int documentPosition)
	{
		mDocumentPosition = documentPosition;
	}
}
