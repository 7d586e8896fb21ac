/*
 * Base class for case elements: a block with sort order 0 that also holds a reference to a
 * BlockCommandSyntax that callers set. Subclasses supply the case element itself.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public abstract class AbstractCaseSyntax extends BlockCommandSyntax
{
	protected BlockCommandSyntax mBlockCommandSyntax;

	AbstractCaseSyntax(ISyntaxElement parent, ISourceCode sourceCode)
	{
		super(parent, sourceCode, 0);
	}
	public abstract ISyntaxElement getCaseSyntax();

	public BlockCommandSyntax getBlockCommandSyntax()
	{
		return mBlockCommandSyntax;
	}
	public void setBlockCommandSyntax(BlockCommandSyntax blockCommandSyntax)
	{
		mBlockCommandSyntax = blockCommandSyntax;
	}
}
