package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.OperationResult;

/**
 * The result of an edit action which is retrieved and can be used to control the progress of the
 * editing session.
 */ 
public interface EditDocumentResult
    extends OperationResult
{
}
