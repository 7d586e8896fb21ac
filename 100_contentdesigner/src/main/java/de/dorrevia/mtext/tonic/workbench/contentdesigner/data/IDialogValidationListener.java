/*
 * Callback asking for the dialog's validation to run.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

public interface IDialogValidationListener
{
	void executeValidation();
}
