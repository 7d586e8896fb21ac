package de.dorrevia.mtext.workbench.doceditor.core;

import de.dorrevia.mtext.editor.model.ParagraphStyle;

/**
 * Implemented by editors that can write their pending style edits into a ParagraphStyle.
 */
public interface IStylesEditingSupport
{
	/**
	 * Applies the changes to the given paragraph style.
	 */
	public void applyChanges2Style(ParagraphStyle style);

}
