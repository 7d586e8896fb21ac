/*
 * Preview result that takes its behaviour from OperationResultImpl and only supplies the exception
 * for a reused instance, whose message names Job.showDocumentPreview.
 */
package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.ResultReusedException;
import de.dorrevia.mtext.api.client.PreviewResult;
import de.dorrevia.mtext.clientserver.OperationResultImpl;

public class PreviewResultImpl
   extends OperationResultImpl
   implements PreviewResult
{
   protected MTextRuntimeException newReusedException()
   {
      return new ResultReusedException( "This instance of PreviewResult has " +
            "already been used in a previous call of Job.showDocumentPreview()" );
   }
}
