/*
 * Script entry points for formatting into a document and for explain runs, each returning an
 * ExecutionResult.
 */
package de.dorrevia.mtext.api.scripting;

public interface IDocumentScript
{
   public ExecutionResult executeFormatting(IDocumentFormattingContext context, IDocumentUser documentUser, String[] argumentsModelNames)
      throws ScriptExecutionException;


   public ExecutionResult executeExplain(IDocumentExplainContext context, IDocumentUser documentUser,String[] argumentsModelNames)
      throws ScriptExecutionException;
}
