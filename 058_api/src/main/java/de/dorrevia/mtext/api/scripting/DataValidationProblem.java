/*
 * Describes one variable with an invalid value, as returned in the array from
 * IDocumentExplainContext.getDataValidationProblems. All fields are final and set once by the
 * constructor, which stores each argument exactly as passed.
 */
package de.dorrevia.mtext.api.scripting;

import de.dorrevia.mtext.api.databinding.WritableDataProvider;

public class DataValidationProblem
{
   private final String mErrorMessage;
   private final String mVariableName;
   private final WritableDataProvider mDataNode;
   private final int mModelIndex;
   private final String mModelName;

   /**
    * No argument is checked, so any reference getter may return null, and the model index is kept
    * without a range check.
    */
   public DataValidationProblem(String errorMessage, String variableName, WritableDataProvider dataNode,
         int modelIndex, String modelName)
   {
      mErrorMessage = errorMessage;
      mVariableName = variableName;
      mDataNode = dataNode;
      mModelIndex = modelIndex;
      mModelName = modelName;
   }

   public String getErrorMessage()
   {
      return mErrorMessage;
   }

   public String getVariableName()
   {
      return mVariableName;
   }

   public int getModelIndex()
   {
      return mModelIndex;
   }

   public String getModelName()
   {
      return mModelName;
   }

   public WritableDataProvider getDataNode()
   {
      return mDataNode;
   }
}
