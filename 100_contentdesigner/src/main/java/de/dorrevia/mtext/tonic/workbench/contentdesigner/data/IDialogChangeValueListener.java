/*
 * Callback passing a changed localizable value from a dialog.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.Localizable;

public interface IDialogChangeValueListener
{
	void valueChanged(Localizable value);
}
