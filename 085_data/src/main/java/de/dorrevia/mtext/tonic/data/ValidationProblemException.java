/*
 * Validation failure tied to either a data node or a content id string. It carries an optional
 * script id and line number, plus a flag for failures found during data-node validation. handle
 * does nothing once a handler that is not a DelegatingExceptionHandler has run.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.exception.DelegatingExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;

public class ValidationProblemException extends DataException
{
   private DataNode mDataNode;

   private String mContentId;

   /**
    * Stays 0 until setScriptLineNumber is called.
    */
   private int mSriptLineNumber;

   private String mScriptID;

   private boolean mHandled;

   private boolean mFromDataNodeValidation;

   public ValidationProblemException(Object targetElementId, String message)
   {
      super(message);

      // Only a DataNode or String target is kept; any other object, or null, leaves both
      // getDataNode and getContentId returning null.
      if (targetElementId instanceof DataNode)
      {
         mDataNode = (DataNode) targetElementId;
      }

      if (targetElementId instanceof String)
      {
         mContentId = (String) targetElementId;
      }
   }

   public DataNode getDataNode()
   {
      return mDataNode;
   }

   public String getContentId()
   {
      return mContentId;
   }

   public int getScriptLineNumber()
   {
      return mSriptLineNumber;
   }

   public void setScriptLineNumber(int lineNumber)
   {
      mSriptLineNumber = lineNumber;
   }

   public String getScriptID()
   {
      return mScriptID;
   }

   public void setScriptID(String scriptID)
   {
      mScriptID = scriptID;
   }

   @Override
   protected void handle(ContextExceptionHandler exceptionHandler)
   {
      if (!mHandled)
      {
         // A DelegatingExceptionHandler does not mark the exception handled, so a later concrete
         // handler still gets it; after a non-delegating one, further calls are ignored.
         if (!(exceptionHandler instanceof DelegatingExceptionHandler))
         {
            // The flag is set before super.handle, so a nested call made during handling is
            // skipped as well.
            mHandled = true;
         }

         super.handle(exceptionHandler);
      }
   }

   public boolean isFromDataNodeValidation()
   {
      return mFromDataNodeValidation;
   }

   public void setFromDataNodeValidation(boolean fromDataNodeValidation)
   {
      mFromDataNodeValidation = fromDataNodeValidation;
   }
}
