package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.scripting.IDebugger;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;

import java.util.List;

/**
 * Debugger contract used by the engine beyond IDebugger: it takes messages, pauses execution and
 * is told of errors and added parts.
 */
public interface IInternalDebugger extends IDebugger
{

   /**
    * One variable as shown in the debugger. getVariables returns further entries of the same type,
    * so values can form a tree.
    */
   interface IVariableValue
   {
      /**
       * Indicates whether this variable is a dataprovider
       */
      boolean isDataProvider();

      /**
       * The name of this variable, without the enclosing %-signs
       */
      String getName();

      /**
       * Return the full name of this variable.
       *
       * @return The variable name with the enclosing %-characters (e.g. %mylabel%)
       */
      String getFullName();

      /**
       * The current value of this variable
       *
       * @return The value of this variable.
       */
      String getValue();

      boolean isSystemField();

      List<IVariableValue> getVariables();
   }

   interface IDebugContext
   {
      int getCurrentLineNumber();

      String getCurrentLine();

      String resolveVariable(String name);

      /**
       * Return the source resource of the currently executing statement
       */
      String getResourceName();

      ResourceLocation[] getStackTrace();

      IVariableValue[] getVariableValues();

      DataProviderManager getDataProviderManager();

      void setVariableValue(IVariableValue value);

      /**
       * Unlike the other getters this one can fail with MTextFormatException, which callers must
       * handle.
       */
      String getResolvedLine()
            throws MTextFormatException;

      /**
       * If available, return the character position in the document
       */
      int getDocumentPosition();

      /**
       * Return the loop nesting level
       */
      int getNestingLevel();

      /**
       * Tells whether the current run is a secondary loop pass, the same flag that
       * restartFormatting takes.
       */
      boolean isSecondaryLoopPass();
   }

   void writeMessage(IDebugger.MessageLevel level, String message,
                     int lineNumber, String resource);

   /**
    * Called with the context of the current statement when execution is to pause.
    */
   void waitForResume(IDebugContext context);

   void handleError(IDebugContext context, Exception ex);

   void partAdded(IDebugContext context, AbstractDocumentPart part);

   boolean isTerminated();

   /**
    * The flag is passed on so a restarted run can be marked as a secondary loop pass.
    */
   void restartFormatting(IDebugContext context, boolean secondaryLoopPass);

   void reset();

}
