/*
 * Evaluates watch expressions for the debugger by finding a stack frame from the given context and
 * asking it to evaluate the text. The outcome is wrapped in a small result object, and the
 * listener gets that object in every case. A failed evaluation carries the exception and its
 * message. A context with no usable frame yields a result with no value and no errors.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import de.dorrevia.mtext.workbench.debug.model.MTextStackFrame;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IWatchExpressionDelegate;
import org.eclipse.debug.core.model.IWatchExpressionListener;
import org.eclipse.debug.core.model.IWatchExpressionResult;

public class WatchExpressionDelegate implements IWatchExpressionDelegate
{
   @Override
   public void evaluateExpression(String expression, IDebugElement context, IWatchExpressionListener listener)
   {
      // Created before the try, so the finally block always has a result to hand over.
      WatchExpressionResult result = new WatchExpressionResult(expression);
      try
      {
         IStackFrame fcontext = getFrameContext(context);
         // Also false when no frame was found, for example a thread whose getTopStackFrame returns
         // null. In that case the result keeps a null value and reports no errors.
         if (fcontext instanceof MTextStackFrame)
         {
            result.setValue(((MTextStackFrame)fcontext).evaluate(expression));
         }
      }
      catch (DebugException de)
      {
         // Stores the exception together with its localized message, so hasErrors turns true.
         result.setException(de, de.getLocalizedMessage());
      }
      finally
      {
         // Runs on success, on a DebugException and on any other exception, so the listener is
         // always notified before such an exception propagates.
         listener.watchEvaluationFinished(result);
      }
   }
   
   /**
    * A stack frame is used as it is, and a thread gives its top frame. Any other element,
    * including null, gives null.
    */
   IStackFrame getFrameContext(IDebugElement element) throws DebugException
   {
      if (element instanceof IStackFrame)
      {
         return (IStackFrame)element;
      }
      
      if (element instanceof IThread)
      {
         return ((IThread)element).getTopStackFrame();
      }
      
      return null;
   }
   
   /**
    * Implementation of the <code>IWatchExpressionResult</code> interface
    */
   private static class WatchExpressionResult implements IWatchExpressionResult
   {
      /**
       * Only one of value and exception is set per evaluation. A result with neither means no
       * frame could evaluate.
       */
      private final String mExpressionText;
      private DebugException mException;
      private String[] mErrorMessages;
      private IValue mValue;
      
      public WatchExpressionResult(String expression)
      {
         mExpressionText = expression;
      }
      @Override
      public IValue getValue()
      {
         return mValue;
      }

      @Override
      public boolean hasErrors()
      {
         // True only for a non-empty array. After setException the array always has one element,
         // even if that message is null.
         if (mErrorMessages != null && mErrorMessages.length > 0)
         { 
            return true;
         }
         
         return false;
      }

      @Override
      public String[] getErrorMessages()
      {
         return mErrorMessages;
      }

      @Override
      public String getExpressionText()
      {
         return mExpressionText;
      }

      @Override
      public DebugException getException()
      {
         return mException;
      }

      public void setException(DebugException debugException, String errorMessage)
      {
         mException = debugException;
         // Exactly one message per exception.
         mErrorMessages = new String[] { errorMessage };
      }

      public void setValue(IValue value)
      {
         mValue = value;
      }
   }
}
