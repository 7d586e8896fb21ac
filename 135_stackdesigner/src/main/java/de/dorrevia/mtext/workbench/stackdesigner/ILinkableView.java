package de.dorrevia.mtext.workbench.stackdesigner;

/**
 * <p>
 * Is the generic interface for all views which can be linked to editor
 * selection changes.
 * <p>
 */
public interface ILinkableView {
	/**
	 * Called by the link-with-selection handlers with the new toggle state.
	 */
	public void setLinkWithEditor(boolean active);
}
