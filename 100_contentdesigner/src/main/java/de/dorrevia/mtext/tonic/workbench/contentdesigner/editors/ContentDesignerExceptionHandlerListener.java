/*
 * Callback pair that receives a ContentDesignerExceptionHandler, once through init and again
 * through handleErrors.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerExceptionHandler;

public interface ContentDesignerExceptionHandlerListener
{
	public void init(ContentDesignerExceptionHandler handler);
	
	public void handleErrors(ContentDesignerExceptionHandler handler);
}
