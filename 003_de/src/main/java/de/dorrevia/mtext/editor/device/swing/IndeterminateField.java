/*
 * Contract for fields that carry an indeterminate flag and accept listeners for it.
 */
package de.dorrevia.mtext.editor.device.swing;

public interface IndeterminateField {

	public boolean isIndeterminate();

	public void setIndeterminate(boolean value);

	public void addIndeterminateFieldListener(IndeterminateFieldListener listener);

	public void removeInderminateFieldListener(IndeterminateFieldListener listener);
}
