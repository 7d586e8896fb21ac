package de.dorrevia.mtext.api.scripting;

import de.dorrevia.mtext.api.client.MTextClient;

/**
 * Context for executeExplain; adds client, dialog and validation state. getMTextClient may return
 * null.
 */
public interface IDocumentExplainContext extends IDocumentContext
{
   /**
    * A reference to the current MText client or null.
    */
   public MTextClient getMTextClient();

   /**
    * Returns true if model dialogs shall be shown.
    */
   public boolean isShowingModelDialogs();

   /**
    * Returns true if any script dialogs are visible.
    */
   public boolean isModelDialogVisible();

   /**
    * Returns true if the current model is the top level model.
    */
   public boolean isTopLevelModel();

   /**
    * Returns a list of all variables with invalid values.
    */
   public DataValidationProblem[] getDataValidationProblems();
}
