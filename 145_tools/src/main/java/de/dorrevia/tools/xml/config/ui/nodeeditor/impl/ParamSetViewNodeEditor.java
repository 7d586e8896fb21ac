/*
 * Shows a parameter set as read-only text in a monospaced font, accepting every input as valid.
 * Setting a value resizes the text control to its line count and expands the enclosing section.
 * The font it creates is replaced on each grid fill and destroyed on dispose.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * {@link INodeEditor} implementation with read only parameter set editor.
 */
public class ParamSetViewNodeEditor extends StringNodeEditor {
	private Font mFont;

	/**
	 * Return true for enabled read only. Always returns true.
	 * @return true for read only, otherwise false
	 */
	@Override
	protected boolean isReadOnly() {
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    protected void setControlValue(String newValue, boolean disableFireListener) {
		super.setControlValue(newValue, disableFireListener);
		Text textControl = this.getTextControl();
		int lineNumber = textControl.getLineCount();
		// the height grows with the content up to 25 lines
		if (lineNumber > 25) { 
			lineNumber = 25;
		}
		int rowHeight = this.getRowHeight();
		int height = lineNumber*rowHeight+2;
		this.setHeight(height);
        Composite parent = textControl.getParent();
        Composite grandParent = parent.getParent();
		// Only a Section two levels above the text control is expanded, so the newly set text is
		// shown.
		if (grandParent instanceof Section) {
			Section section = (Section) grandParent;
			section.setExpanded(true);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int doFillIntoGrid(
		Composite parent, FormToolkit toolkit, int numColumns) {
		int result = super.doFillIntoGrid(parent, toolkit, numColumns);
		Text textControl = this.getTextControl();
		Font oldFont = textControl.getFont();
		FontData fontData = oldFont.getFontData()[0];
		int height = fontData.getHeight();
		int style = fontData.getStyle();
		// A font from an earlier fill is destroyed before a new one is made, so repeated fills do
		// not keep old fonts; the new font keeps the control's size and style and changes only the
		// face.
		if (this.mFont != null) {
			ResourceHelper.destroyFont(this.mFont);
		}
		this.mFont = ResourceHelper.getFont(textControl, "Courier New", height, style);
		textControl.setFont(this.mFont);
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Always returns true.
	 */
	@Override
	protected boolean isValid(String newValue) {
		return true;
	}
	
	@Override
	public void dispose() {
		ResourceHelper.destroyFont(this.mFont);
		super.dispose();
	}
}
