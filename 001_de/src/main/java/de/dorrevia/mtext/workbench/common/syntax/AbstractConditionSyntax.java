/*
 * Models a condition as if, if block, else, else block and end, ordered by the sort constants 0 to
 * 4. Each constructor creates the if block. The else block is only created by getElseBlock.
 * childAdded keeps one ELS and one END atom, and the block takes over the snippet of each one.
 * childRemoved clears these references.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SyntaxElement;

public class AbstractConditionSyntax extends ComplexMTextSyntax
{
	protected AtomElsSyntax mElseSyntax;
	protected AtomEndSyntax mEndSyntax;
	protected BlockCommandSyntax mIfBlock;
	private BlockCommandSyntax mElseBlock;
	protected static final int IF_SORT_ORDER = 0;
	protected static final int IF_BLOCK_SORT_ORDER = 1;
	protected static final int ELSE_SORT_ORDER = 2;
	static final int ELSE_BLOCK_SORT_ORDER = 3;
	protected static final int END_SORT_ORDER = 4;


	/**
	 * Constructs a new complex syntax element from the given source snippet.
	 * @param parent the parent of the syntax element
	 * @param snippet the source snippet which represents this syntax element
	 */
	public AbstractConditionSyntax(ISyntaxElement parent, ISourceSnippet snippet)
	{
		super(parent, snippet);
		mIfBlock = new BlockCommandSyntax(this, getSourceCode(), IF_BLOCK_SORT_ORDER);
	}
	/**
	 * Constructs a new complex syntax element for the given source code.
	 * This is used to dynamically create new syntax elements.
	 */
	public AbstractConditionSyntax(ISyntaxElement parent, ISourceCode sourceCode)
	{
		super(parent, sourceCode);
		mIfBlock = new BlockCommandSyntax(this, sourceCode, IF_BLOCK_SORT_ORDER);
	}

	
	public BlockCommandSyntax getIfBlock()
	{
		return mIfBlock;
	}
	
	public BlockCommandSyntax getElseBlock()
	{
		// The else block is created on first access, so hasElseBlock returns true after any call
		// to getElseBlock, even if there is no ELS line.
		if (mElseBlock == null)
		{
			mElseBlock = new BlockCommandSyntax(this, getSourceCode(), ELSE_BLOCK_SORT_ORDER);
		}
		return mElseBlock;
	}
	
	public boolean hasElseBlock()
	{
		if (mElseBlock != null)
		{
			return true;
		}
		return false;
	}
	
	protected void childAdded(ISyntaxElement command)
	{
		super.childAdded(command);
		if (command instanceof AtomEndSyntax)
		{
			if (mEndSyntax != null)
			{
				// A second END replaces the first, so only one END stays a child.
				remove(mEndSyntax, true);
			}
			mEndSyntax = (AtomEndSyntax) command;
			transferSnippet(mEndSyntax);
		}
		else if (command instanceof AtomElsSyntax)
		{
			if (mElseSyntax != null)
			{
				remove(mElseSyntax, true);
			}
			mElseSyntax = (AtomElsSyntax) command;
			transferSnippet(mElseSyntax);
		}
	}
	
	protected void childRemoved(ISyntaxElement command)
	{
		super.childRemoved(command);
		if (command instanceof AtomEndSyntax)
		{
			mEndSyntax = null;
		}
		else if (command instanceof AtomElsSyntax)
		{
			mElseSyntax = null;
			// Removing ELS also drops the else block. The next getElseBlock call then creates an
			// empty one.
			mElseBlock = null;
		}
	}
    
    public Object clone() 
    {
    	SyntaxElement result;
    	// After the copy, the block fields still point to this object's children. They are reset
    	// below to the clone's child at the same index.
    	result = (SyntaxElement) super.clone();
    		
    	((AbstractConditionSyntax) result).mIfBlock = (BlockCommandSyntax) result.getChild(indexOf(mIfBlock));
		// Without an else block here, the clone gets none either.
		if (mElseBlock != null)
		{
        	((AbstractConditionSyntax) result).mElseBlock = (BlockCommandSyntax) result.getChild(indexOf(mElseBlock));
		}
		else
		{
			((AbstractConditionSyntax) result).mElseBlock = null;
		}
    	return result;
    }	
}
