package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.SectionLayout;

/**
 * Interface used inform implementing classes about a change in the hierarchical
 * section list which indicates that the layout at the current position has changed.
 */
public interface LayoutListListener
{
	
	/**
	 * Called if the caret corresponding to the LayoutListUpdater passed to the
	 * addLayoutListListener method has been moved and the current layout has
	 * changed. 
	 * @param currentLayout Current layout of the dialog area.
	 */
	public abstract void layoutChanged( SectionLayout currentLayout );

}
