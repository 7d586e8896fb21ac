/*
 * Package-private contract for a panel that edits the gap resolution and spacing before and after
 * a paragraph and the top line distance. Each setter takes the current value together with a
 * default, and the matching getter returns what the panel holds.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.SpaceResolution;

interface IParagraphGapsPanel {
	
	public void setGapBeforeResolution(SpaceResolution resolution, SpaceResolution defaultValue);
	
	public SpaceResolution getGapBeforeResolution();
	
	public void setGapAfterResolution(SpaceResolution resolution, SpaceResolution defaultValue);
	
	public SpaceResolution getGapAfterResolution();
	
	public void setSpaceBefore(Integer value, Integer defaultValue);
	
	public Integer getSpaceBefore();
	
	public void setSpaceAfter(Integer value, Integer defaultValue);
	
	public Integer getSpaceAfter();
	
	public void setTopLineDistance(Integer value, Integer defaultValue);
	
	public Integer getTopLineDistance();
}
