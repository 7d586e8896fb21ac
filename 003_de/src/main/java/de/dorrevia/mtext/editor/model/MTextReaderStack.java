package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The reader stack stores additional lines of a current
 * reader thread which will be needed later again.
 *
 */
class MTextReaderStack
{
   // Hash Map of working Stacks by stack number (they may
   // have different size).
   // Each Stack is an ArrayList of lines
   private final HashMap mStacks = new HashMap();

   /**
    * Null means no stack is active. addStackLine requires an active one.
    */
   private ArrayList mCurrentStack = null; // ArrayList or null

   /**
    * check if a stack is active
    * @return true if a stack is active
    */
   boolean isInsideStack()
   {
      if ( mCurrentStack != null )
      {
         return true;
      }
      return false;
   }

   /**
    * a new stack has been opened
    * @param stackNr the stack number
    */
   void activateStack( int stackNr )
   {
      Integer key = Integer.valueOf( stackNr );
      // Reactivating a stack number appends to the lines already stored under it.
      this.mCurrentStack = (ArrayList) this.mStacks.get( key );
      if ( this.mCurrentStack == null )
      {
         this.mCurrentStack = new ArrayList();
         this.mStacks.put( key, this.mCurrentStack );
      }
   }

   /**
    * the stacks are discarded
    */
   void clearStacks()
   {
      this.mStacks.clear();
      this.mCurrentStack = null;
   }

   /**
    * add a stack entry under active stack.
    * This one is only called if mCurrentStack already exists.
    */
   void addStackLine( String line )
   {
      // activateStack must have been called since the last closeStack, clearStacks or getStack.
      // Otherwise the current stack is null.
      this.mCurrentStack.add( line );
   }

   /**
    * closes current working stack
    */
   void closeStack()
   {
      this.mCurrentStack = null; // no active stack anymore
   }

   /**
    * gets a stack and optionally removes it.
    * This method calls mCurrentStack = null.
    */
   ArrayList getStack( int stackNr, boolean clean )
   {
      Integer key = Integer.valueOf( stackNr );
      ArrayList result = (ArrayList) this.mStacks.get( key );
      // After removal, activating the same number starts an empty list. Unknown numbers return
      // null.
      if ( clean )
      {
         this.mStacks.remove( key );
      }
      // Deactivates whatever stack is current, even a different number.
      this.mCurrentStack = null;
      return result;
   }

}
