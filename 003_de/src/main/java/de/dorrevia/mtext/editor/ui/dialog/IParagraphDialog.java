/*
 * Contract for a modal paragraph-formatting dialog. The caller first loads the current indents,
 * alignment, properties and their defaults, the paragraph styles and a style provider through
 * setParagraphAttributes. Once the dialog is done, it reads back the indents, alignment, box,
 * properties and the chosen style name.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.IParagraphStyleProvider;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphBox;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.ParagraphProperties;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.ui.StyleListListener;

import java.util.Iterator;
import java.util.Map;

public interface IParagraphDialog extends IModalDialog {
	
	public void setParagraphAttributes(ParagraphIndents indents, 
			ParagraphAlign align,
			ParagraphProperties props,
			ParagraphProperties defaultProperties,
			Map paraStylesMap,
			Iterator<StyleListListener.StyleInfo> stylesList,
			ParagraphStyle currentParaStyle, 
			boolean largeLineDistance,
			IParagraphStyleProvider paraStyleProvider);
	
	public ParagraphIndents getParagraphIndents();
	
	public ParagraphAlign getParagraphAlign();
	
	public ParagraphBox getParagraphBox();
	
	/**
	 * Writes the edited properties into the map the caller passes in rather than returning a new
	 * object.
	 */
	public void getParagraphProperties(ParagraphPropertiesMap result);
	
	public String getParagraphStyle();
}
