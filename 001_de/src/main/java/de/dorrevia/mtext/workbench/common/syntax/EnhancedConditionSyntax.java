/*
 * Groups a conditional block around one AtomIfSyntax child and also finds an optional
 * AtomElsSyntax child among its children. The condition reference is kept in step with the child
 * list through the childAdded and childRemoved callbacks. Only one AtomIfSyntax is tracked at a
 * time, and adding another removes the current one.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class EnhancedConditionSyntax extends AbstractConditionSyntax
{
   // /////////////////////////////////////////////////////////////////////////
   // variables
   // /////////////////////////////////////////////////////////////////////////

   private AtomIfSyntax mCondition;


   // /////////////////////////////////////////////////////////////////////////
   // constructor
   // /////////////////////////////////////////////////////////////////////////

   public EnhancedConditionSyntax(ISyntaxElement parent, ISourceSnippet snippet, AtomIfSyntax condition)
   {
      super(parent, snippet);
      // The condition is only handed to transferSnippet here; mCondition stays null until an
      // AtomIfSyntax child arrives through childAdded.
      transferSnippet(condition);
   }

   public EnhancedConditionSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomIfSyntax condition)
   {
      super(parent, sourceCode);
      transferSnippet(condition);
   }


   // /////////////////////////////////////////////////////////////////////////
   // interface AbstractSyntaxBaseInternal (overrides)
   // /////////////////////////////////////////////////////////////////////////

   @Override
   public void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);
      if (command instanceof AtomIfSyntax)
      {
         // A newly added AtomIfSyntax replaces the tracked one: the old condition is removed
         // first, then the new one becomes mCondition and goes to transferSnippet.
         if (mCondition != null)
         {
            remove(mCondition, true);
         }
         mCondition = (AtomIfSyntax) command;
         transferSnippet(command);
      }
   }

   @Override
   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);
      if (command instanceof AtomIfSyntax)
      {
         // Removing any AtomIfSyntax clears the reference, whether or not it is the instance held
         // in mCondition.
         mCondition = null;
      }
   }


   // /////////////////////////////////////////////////////////////////////////
   // class EnhancedConditionSyntax
   // /////////////////////////////////////////////////////////////////////////

   public AtomIfSyntax getCondition()
   {
      return mCondition;
   }

   public AtomElsSyntax getElsSyntax()
   {
      // Scans the children in order and returns the first AtomElsSyntax, or null if there is none.
      for (int i = 0; i < getChildCount(); i++)
      {
         ISyntaxElement child = getChild(i);
         if (child instanceof AtomElsSyntax)
         {
            return (AtomElsSyntax) child;
         }
      }
      return null;
   }

}
