/*
 * Wrapper carrying a model dialog syntax as the tab-order cell value; a fresh instance signals a
 * changed order.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;

class TabOrderCellPropertyValue 
{
	private final ModelDialogSyntax mDialogSyntax;

	TabOrderCellPropertyValue(ModelDialogSyntax dialogSyntax)
	{
		mDialogSyntax = dialogSyntax;
	}

	ModelDialogSyntax getDialogSyntax()
	{
		return mDialogSyntax;
	}
}
