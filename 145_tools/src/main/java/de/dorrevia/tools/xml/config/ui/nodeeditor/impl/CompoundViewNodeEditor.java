/*
 * Shows a string node read-only in Courier New and accepts every value as valid. On each value
 * update, the text control's height is fitted to its line count, capped at 25 lines, and an
 * enclosing Section is expanded.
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
 * Read-only view node (string node) for compound data, shown in a monospaced font.
 *
 */
public class CompoundViewNodeEditor extends StringNodeEditor
{
    private Font mFont;

    @Override
    protected boolean isReadOnly()
    {
        return true;
    }
    
    @Override
    protected void setControlValue(String newValue, boolean disableFireListener)
    {
        super.setControlValue(newValue, disableFireListener);
        Text textControl = getTextControl();
        // Example: 40 lines with a row height of 15 give min(40, 25) * 15 + 2 = 377.
        int lineNumber = textControl.getLineCount();
        if (lineNumber > 25)
            lineNumber = 25;
        int rowHeight = getRowHeight();
        int height = lineNumber * rowHeight + 2;
        setHeight(height);
        
        Composite parent = textControl.getParent();
        Composite grandParent = parent.getParent();
        // Only a Section two levels up, the text control's parent's parent, is expanded.
        if (grandParent instanceof Section)
        {
            Section section = (Section)grandParent;
            section.setExpanded(true);
        }
    }
    
    @Override
    protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns)
    {
        int result = super.doFillIntoGrid(parent, toolkit, numColumns);
        Text textControl = getTextControl();
        
        Font oldFont = textControl.getFont();
        FontData fontData = oldFont.getFontData()[0];
        
        int height = fontData.getHeight();
        int style = fontData.getStyle();
        // Any previously created font is destroyed before its replacement is made, so repeated
        // grid filling does not pile up fonts. The font keeps the old height and style; dispose
        // destroys the last one.
        if (mFont != null)
            ResourceHelper.destroyFont(mFont);
        mFont = ResourceHelper.getFont(textControl, "Courier New", height, style);
        textControl.setFont(mFont);
        return result;
    }
    
    @Override
    protected boolean isValid(String newValue)
    {
        return true;
    }
    
    @Override
    public void dispose()
    {
        ResourceHelper.destroyFont(mFont);
        super.dispose();
    }
}
