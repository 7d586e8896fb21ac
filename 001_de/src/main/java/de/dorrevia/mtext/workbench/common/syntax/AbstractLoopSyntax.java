/*
 * Base for loop-like syntax nodes that own one command block, created at construction, and at most
 * one end node. childAdded records an arriving end node, removing any earlier one first, and
 * passes it the snippet through transferSnippet; childRemoved clears the reference again.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Base class for loop-like commands consisting of a command block and an
 * end node.
 */
public abstract class AbstractLoopSyntax extends ComplexMTextSyntax
{
   /**
    * Current end node or null; kept up to date by childAdded and childRemoved.
    */
   private AtomEndSyntax mEndSyntax;
   private final BlockCommandSyntax mCommandBlock;

   /**
    * Sort order passed to the command block.
    */
   private final int BLOCK_SORT_ORDER = 1;
   
   public AbstractLoopSyntax(ISyntaxElement parent, ISourceSnippet snippet)
   {
      super(parent, snippet);
      // The block gets this node as parent and this node's source code.
      mCommandBlock = new BlockCommandSyntax(this, getSourceCode(), BLOCK_SORT_ORDER);
   }
   
   /**
    * Constructor.
    * <p>
    * @param parent parent node
    * @param sourceCode source code
    */
   public AbstractLoopSyntax(ISyntaxElement parent, ISourceCode sourceCode)
   {
      super(parent, sourceCode);
      mCommandBlock = new BlockCommandSyntax(this, getSourceCode(), BLOCK_SORT_ORDER);
   }
   
   public BlockCommandSyntax getCommandBlock()
   {
      return mCommandBlock;
   }
   
   public AtomEndSyntax getEndSyntax()
   {
      return mEndSyntax;
   }
   
   @Override
   public void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);
      if (command instanceof AtomEndSyntax)
      {
         // a previous end-node may already exist
         if (mEndSyntax != null)
         {
            // remove previous end-node
            remove(mEndSyntax, true);
         }
         
         // Assigning only after the old node is removed keeps the new reference even if that
         // removal clears mEndSyntax through childRemoved.
         mEndSyntax = (AtomEndSyntax)command;
         transferSnippet(mEndSyntax);
      }
   }
   
   @Override
   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);
      // Any end node clears the reference, including one that is not the current mEndSyntax.
      if (command instanceof AtomEndSyntax)
      {
         mEndSyntax = null;
      }
   }
}
