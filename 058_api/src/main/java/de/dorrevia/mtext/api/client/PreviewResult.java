package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.OperationResult;

/**
* The result of a preview action which is retrieved and can be used to control the progress of the
* preview dialog.
*/ 
public interface PreviewResult
    extends OperationResult
{
}
