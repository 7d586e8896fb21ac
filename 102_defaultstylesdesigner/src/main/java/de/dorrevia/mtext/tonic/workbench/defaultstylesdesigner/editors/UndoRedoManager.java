/*
 * Keeps two stacks of recorded operations for undo and redo. Recording an operation pushes it for
 * undo and discards all redo history, and popping either stack moves the entry onto the other, so
 * undo and redo can alternate without losing entries.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors;

import de.dorrevia.mtext.tonic.dom.operation.Operation;

import java.util.Stack;

public class UndoRedoManager 
{								
   private final Stack<OperationInfo> mUndoStack = new Stack<OperationInfo>();
   private final Stack<OperationInfo> mRedoStack = new Stack<OperationInfo>();;  
   
   void clear()
   {
      mUndoStack.clear(); 
      mRedoStack.clear();
   }
   
   void addUndo(Operation operation)
   {
      mUndoStack.push(new OperationInfo(operation));
      // A new edit makes the old redo path meaningless, so it is dropped.
      mRedoStack.clear();
   }
      
   boolean hasUndo()
   {
      return !mUndoStack.isEmpty();
   }
   
   boolean hasRedo()
   {
      return !mRedoStack.isEmpty();
   }
   
   public OperationInfo popUndo()
   {
      // Stack.pop throws EmptyStackException on an empty stack, so callers check hasUndo first;
      // popRedo needs hasRedo in the same way.
      OperationInfo result = mUndoStack.pop();
      mRedoStack.push(result);
      return result;
   }
   
   public OperationInfo popRedo()
   {
      OperationInfo result = mRedoStack.pop();
      mUndoStack.push(result);
      return result;
   }
   
   String getUndoTitle()
   {
      if (hasUndo())
         return mUndoStack.peek().getOperation().getTitle();
      // With nothing to undo, an empty title is returned instead of null.
      return "";
   }
   
   String getRedoTitle()
   {
      if (hasRedo())
         return mRedoStack.peek().getOperation().getTitle();
      return "";
   }
           
   public static class OperationInfo
   {
      private Operation mOperation;
            
      public OperationInfo(Operation operation)
      {
         mOperation = operation;      
      }
      
      public Operation getOperation()
      {
         return mOperation;
      }
   }
   
}
