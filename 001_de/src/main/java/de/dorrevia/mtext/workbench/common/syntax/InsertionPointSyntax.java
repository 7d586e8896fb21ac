package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * This syntax element represents a atIPStart/atIPEnd block
 */
public class InsertionPointSyntax extends ComplexMTextSyntax
{
    /**
     * Own start sort order
     */
    public static final int START_SORT_ORDER = 0;
    /**
     * Own sort order of command block
     */
    public static final int BLOCK_SORT_ORDER = 1;
    /**
     * Own sort order of end syntax
     */
    public static final int END_SORT_ORDER = 2;
    
    /**
     * The start syntax 
     */
    private AtomIPStartSyntax mStartSyntax;
    /**
     * The end syntax
     */
    private AtomIPEndSyntax mEndSyntax;
    /**
     * The command block contained in this multi-line block
     */
    private BlockCommandSyntax mCommandBlock;
    
    /**
     * Creates a new multi-line-block
     */
    public InsertionPointSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomIPStartSyntax startSyntax)
    {
        // The sort orders 0, 1 and 2 make sort() place the start syntax, then the command block,
        // then the end syntax.
        super(parent, sourceCode);
        transferSnippet(startSyntax);
        // Create the command block
        mCommandBlock = new BlockCommandSyntax(this, getSourceCode(), BLOCK_SORT_ORDER);
    }

    /**
     * Creates a new multi-line-block
     */
    public InsertionPointSyntax(ISyntaxElement parent, ISourceSnippet snippet, AtomIPStartSyntax startSyntax)
    {
        super(parent, snippet);
        transferSnippet(startSyntax);
        // Create the command block
        mCommandBlock = new BlockCommandSyntax(this, getSourceCode(), BLOCK_SORT_ORDER);
    }

    /**
     * {@inheritDoc}
     * @see de.dorrevia.mtext.util.source.ComplexSyntaxElementBase#childAdded(de.dorrevia.mtext.util.source.ISyntaxElement)
     */
    @Override
    public void childAdded(ISyntaxElement command)
    {
        super.childAdded(command);
        if (command instanceof AtomIPStartSyntax)
        {
            // Only one start syntax is kept: a newly added one removes the previous one first.
            if (mStartSyntax != null)
                remove(mStartSyntax,true);
            mStartSyntax = (AtomIPStartSyntax) command;
            mStartSyntax.setSortOrder(START_SORT_ORDER);
        }
        else if (command instanceof AtomIPEndSyntax)
        {
            // The same applies to the end syntax: the earlier one is removed.
            if (mEndSyntax != null)
                remove(mEndSyntax,true);
            mEndSyntax = (AtomIPEndSyntax) command;
            mEndSyntax.setSortOrder(END_SORT_ORDER);
        }
        // Every added child, not only start and end syntaxes, gets its snippet transferred and
        // triggers a re-sort.
        transferSnippet(command);
        sort();
    }
    
    /**
     * {@inheritDoc}
     * @see de.dorrevia.mtext.util.source.ComplexSyntaxElementBase#childRemoved(de.dorrevia.mtext.util.source.ISyntaxElement)
     */
    @Override
    protected void childRemoved(ISyntaxElement command)
    {
        super.childRemoved(command);
        if (command instanceof AtomIPStartSyntax)
        {
            mStartSyntax = null;
        }
        else if (command instanceof AtomIPEndSyntax)
        {
            mEndSyntax = null;
        }
    }

    /**
     * @return the startSyntax
     */
    public AtomIPStartSyntax getStartSyntax()
    {
        return mStartSyntax;
    }

    /**
     * @return the endSyntax
     */
    public AtomIPEndSyntax getEndSyntax()
    {
        return mEndSyntax;
    }

    /**
     * @return the commandBlock
     */
    public BlockCommandSyntax getCommandBlock()
    {
        return mCommandBlock;
    }

    public void setResourceName(String resourceName)
    {
        // Without a start syntax, setting the resource name does nothing.
        if (mStartSyntax != null)
        {
            // The original line is cleared before the new resource name is set.
            mStartSyntax.setOriginalLine(null);
            mStartSyntax.setResourceName(resourceName);
        }
    }
    
    public String getResourceName()
    {
    	// Returns an empty string, never null, when no start syntax is present.
    	return mStartSyntax!=null ? mStartSyntax.getResourceName() : "";
    }
}
