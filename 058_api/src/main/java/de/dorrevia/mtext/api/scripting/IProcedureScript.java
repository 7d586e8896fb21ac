package de.dorrevia.mtext.api.scripting;

import de.dorrevia.mtext.api.editor.OperationFailedException;

/**
 * The callback for implementing a custom procedure in ScriptManager.
 */
public interface IProcedureScript
{
   /**
    * The execute method to call to perform the script action.
    *
    * @param context The context to interact with the MText client.
    * @param activeUser The active user.
    * @param procedureName The name of the procedure triggering the script.
    * @param userParameters A set of parameters provided by the caller or tied to a uimodels suffix.
    */
   public void execute(IProcedureContext context, IDocumentUser activeUser, String procedureName,
         String[] userParameters)
      throws OperationFailedException;
}
