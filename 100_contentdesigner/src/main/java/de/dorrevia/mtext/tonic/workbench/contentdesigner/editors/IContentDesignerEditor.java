package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

/**
 * All editors which are used as sub-editors of the {@link ContentDesigner} multi page editor.
 */
public interface IContentDesignerEditor
{
	/**
	 * Switches the page between active and inactive as the multi-page editor changes pages.
	 */
	public void activate();
	public void deactivate();

}
