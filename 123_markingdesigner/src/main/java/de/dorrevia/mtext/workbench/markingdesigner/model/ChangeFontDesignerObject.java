/*
 * Represents a change-font modification in the designer. It reads its ChangeFontOperation to build
 * a three-line label of font name, size and style, and an SWT text color for the figure. Values
 * the operation leaves unset are shown as localized placeholders, or as black for the color.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.moms.documentprocessor.operation.targetarea.ChangeFontOperation;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.property.ChangeFontPropertySource;

import java.awt.Font;

import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.views.properties.IPropertySource;

public class ChangeFontDesignerObject extends AbstractModificationDesignerObject
{
    public ChangeFontDesignerObject(MomsConfigurationHandler handler)
    {
        // Starts without a modification wrapper, using the handler's orientation and its editor's
        // zoom.
        this(handler, null, handler.getCurrentOrientation(), handler.getEditor().getZoomManager().getZoom());
    }
    
    public ChangeFontDesignerObject(MomsConfigurationHandler handler, ModificationWrapper modificationWrapper, int orientation, double zoom)
    {
        super(handler, modificationWrapper, orientation, zoom);
    }
    
    @Override
    public Object getAdapter(Class adapter)
    {
        if (adapter == IPropertySource.class)
            return new ChangeFontPropertySource(mHandler, this);
        else
            return super.getAdapter(adapter);
    }

    private ChangeFontOperation getChangeFontOperation()
    {
        // Assumes the wrapper is set and holds a ChangeFontOperation; otherwise the call or the
        // cast fails.
        return (ChangeFontOperation)mModificationWrapper.getOperation();
    }
    
    
    public String getFontDisplayString()
    {
        ChangeFontOperation changeFontOperation = getChangeFontOperation();
        
        String fontName = changeFontOperation.getFontName();
        // An empty or missing name shows the localized current-font text.
        fontName = StringUtilities.isEmpty(fontName) ? Messages.getString("ChangeFontDesignerObject.CurrentFontName"): fontName; 

        Integer fontSize = changeFontOperation.getFontSize();
        Integer fontSizeDiff = changeFontOperation.getFontSizeDiff();
        // An absolute size wins over a size difference. Both are in thousandths of a point, e.g.
        // 12000 gives "12.0pt" and -2000 gives "-2.0pt"; with neither set, the current-size text
        // is shown.
        String fontSizeStr = fontSize == null
            ? fontSizeDiff == null
                ? Messages.getString("ChangeFontDesignerObject.CurrentFontSize")
                : Messages.getString("ChangeFontDesignerObject.FontSizeDiff") + " " + String.valueOf(fontSizeDiff/1000.0) + "pt"
            : Messages.getString("ChangeFontDesignerObject.FontSize") + " " + String.valueOf(fontSize/1000.0) + "pt";

        Integer fontStyle = changeFontOperation.getFontStyle();
        String fontStyleStr = fontStyle == null
            ? Messages.getString("ChangeFontDesignerObject.CurrentFontStyle")
            : getFontStyleAsStr(fontStyle);
        
        return fontName + "\n" + fontSizeStr + "\n" + fontStyleStr;
    }

    private String getFontStyleAsStr(Integer fontStyle)
    {
        // Unboxes the style, so callers pass only non-null values. PLAIN, BOLD, ITALIC and
        // BOLD|ITALIC map to labels, and any other bit combination is shown as its number.
        switch (fontStyle) 
        {
          case Font.PLAIN:
              return Messages.getString("ChangeFontPropertySource.Regular");
          case Font.BOLD:
              return  Messages.getString("ChangeFontPropertySource.Bold");
          case Font.ITALIC:
              return Messages.getString("ChangeFontPropertySource.Italic");            
          case Font.BOLD | Font.ITALIC:
              return Messages.getString("ChangeFontPropertySource.BoldItalic");
          default:
              return fontStyle.toString();
        }
    }
    
    public Color getFontColor()
    {
        ChangeFontOperation changeFontOperation = getChangeFontOperation();
        java.awt.Color textColor = changeFontOperation.getTextColor(); 
        
        // A missing color defaults to black. Otherwise only red, green and blue are passed on, so
        // any alpha is dropped.
        if (textColor == null)
            return SystemColor.BLACK;
        else
            return ResourceHelper.getColor(textColor.getRed(), textColor.getGreen(), textColor.getBlue());
    }
}
