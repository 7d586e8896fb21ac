/*
 * Groups a loop block around one AtomForeachSyntax child and keeps mLoopSyntax in step with the
 * child list through the childAdded and childRemoved callbacks. Adding another AtomForeachSyntax
 * removes the tracked one and takes its place.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class ForeachSyntax extends AbstractLoopSyntax
{
   // /////////////////////////////////////////////////////////////////////////
   // variables
   // /////////////////////////////////////////////////////////////////////////

   private AtomForeachSyntax mLoopSyntax;


   // /////////////////////////////////////////////////////////////////////////
   // constructor
   // /////////////////////////////////////////////////////////////////////////

   public ForeachSyntax(ISyntaxElement parent, ISourceSnippet snippet, AtomForeachSyntax loopSyntax)
   {
      super(parent, snippet);
      // The loop atom is only passed to transferSnippet; mLoopSyntax is set only once an
      // AtomForeachSyntax child arrives through childAdded.
      transferSnippet(loopSyntax);
   }

   public ForeachSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomForeachSyntax loopSyntax)
   {
      super(parent, sourceCode);
      transferSnippet(loopSyntax);
   }


   // /////////////////////////////////////////////////////////////////////////
   // interface AbstractSyntaxBaseInternal (overrides)
   // /////////////////////////////////////////////////////////////////////////

   @Override
   public void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);
      if (command instanceof AtomForeachSyntax)
      {
         // The previous loop atom is removed before the new one is stored and handed to
         // transferSnippet.
         if (mLoopSyntax != null)
         {
            remove(mLoopSyntax, true);
         }
         mLoopSyntax = (AtomForeachSyntax) command;
         transferSnippet(mLoopSyntax);
      }
   }

   @Override
   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);
      if (command instanceof AtomForeachSyntax)
      {
         // Removing any AtomForeachSyntax clears the reference, not only removing the tracked
         // instance.
         mLoopSyntax = null;
      }
   }


   // /////////////////////////////////////////////////////////////////////////
   // class ForeachSyntax
   // /////////////////////////////////////////////////////////////////////////

   public AtomForeachSyntax getLoopSyntax()
   {
      return mLoopSyntax;
   }
}
