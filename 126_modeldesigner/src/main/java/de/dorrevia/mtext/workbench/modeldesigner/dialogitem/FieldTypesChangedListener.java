/*
 * Callback invoked after a provider's list of field types is replaced.
 */
package de.dorrevia.mtext.workbench.modeldesigner.dialogitem;

public interface FieldTypesChangedListener
{
	public void fieldTypesChanged();
}
