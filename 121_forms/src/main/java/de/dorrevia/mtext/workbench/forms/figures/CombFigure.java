/*
 * Draws a comb-style field: a baseline along the bottom of the bounds, upward ticks at both ends
 * and between character cells, and an optional text at the top-left corner. Every setting comes
 * from the string-keyed map returned by getProperties, which callers fill, and each paint reads
 * the map again. Line heights are converted with modelToScreen, and missing heights fall back in a
 * chain: end and inner take start, and separator takes inner. fillShape paints a background strip
 * behind the ticks, and outlineShape draws the text and then the lines. The figure never reports
 * itself as transparent.
 */
package de.dorrevia.mtext.workbench.forms.figures;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.workbench.common.device.SWTDeviceUtil;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.forms.parts.DesignerXYLayoutPolicy;
import de.dorrevia.mtext.workbench.forms.parts.FigureHelper;

import java.util.HashMap;
import java.util.Set;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class CombFigure extends Shape implements ITransparentFigure
{
    /**
     * The keys read include startLineHeight, charactersCount, separatorPositions and the colors;
     * values are cast when read, so an entry of the wrong type fails with a ClassCastException
     * during painting.
     */
    private HashMap<String, Object> mProperties = new HashMap<String, Object>();

    @Override
    protected void fillShape(Graphics graphics)
    {
        Integer startLineHeight = (Integer) mProperties.get("startLineHeight");
        Integer endLineHeight = (Integer) mProperties.get("endLineHeight");
        // After these fallbacks, the end and inner heights are null only when startLineHeight is
        // missing, and the separator height follows the inner height.
        if (endLineHeight == null)
        {
            endLineHeight = startLineHeight;
        }
        Integer innerLineHeight = (Integer) mProperties.get("innerLineHeight");
        if (innerLineHeight == null)
        {
            innerLineHeight = startLineHeight;
        }
        Integer separatorLineHeight = (Integer) mProperties.get("separatorLineHeight");
        if (separatorLineHeight == null)
        {
            separatorLineHeight = innerLineHeight;
        }
        Integer charCount = (Integer) mProperties.get("charactersCount");
        Color backgroundColor = (Color) mProperties.get("backgroundColor");

        // Nothing is filled unless the start height, the character count and the background color
        // are all set.
        if (startLineHeight != null && endLineHeight != null && innerLineHeight != null && charCount != null
                && backgroundColor != null)
        {
            // convert values from metrics to screen
            startLineHeight = (int) DesignerXYLayoutPolicy.modelToScreen(startLineHeight);
            endLineHeight = (int) DesignerXYLayoutPolicy.modelToScreen(endLineHeight);
            innerLineHeight = (int) DesignerXYLayoutPolicy.modelToScreen(innerLineHeight);
            separatorLineHeight = (int) DesignerXYLayoutPolicy.modelToScreen(separatorLineHeight);
            
            Rectangle r = getBounds();
            int xx = r.x();
            int yy = r.y();
            int width = r.width;
            int height = r.height;

            Display display = Display.getDefault();
            graphics.setBackgroundColor(SWTDeviceUtil.mtextColorToSWTColor(display, backgroundColor));
            
            // Example: screen heights of start 3, end 3, inner 2 and separator 4 give a fill
            // height of 4, the tallest tick.
            int fillHeight = Math.max(startLineHeight, endLineHeight);
            fillHeight = Math.max(fillHeight, separatorLineHeight);
            fillHeight = Math.max(fillHeight, innerLineHeight);
            
            // The rectangle is anchored at the bottom edge with a height of -fillHeight, so the
            // strip is as tall as the tallest tick.
            graphics.fillRectangle(xx, yy + height, width, -fillHeight);
        }
    }

    @Override
    protected void outlineShape(Graphics graphics)
    {
        Integer startLineHeight = (Integer) mProperties.get("startLineHeight");
        Integer endLineHeight = (Integer) mProperties.get("endLineHeight");
        if (endLineHeight == null)
        {
            endLineHeight = startLineHeight;
        }
        Integer innerLineHeight = (Integer) mProperties.get("innerLineHeight");
        if (innerLineHeight == null)
        {
            innerLineHeight = startLineHeight;
        }
        Integer separatorLineHeight = (Integer) mProperties.get("separatorLineHeight");
        if (separatorLineHeight == null)
        {
            separatorLineHeight = innerLineHeight;
        }
        
        @SuppressWarnings("unchecked")
        Set<Integer> separatorPositions = (Set<Integer>) mProperties.get("separatorPositions");
        
        Integer outerLineWidth = (Integer) mProperties.get("outerLineWidth");
        Integer innerLineWidth = (Integer) mProperties.get("innerLineWidth");
        Integer separatorLineWidth = (Integer) mProperties.get("separatorLineWidth");
        Integer charCount = (Integer) mProperties.get("charactersCount");
        String text = (String) mProperties.get("text");
        FontInformation fontInfo = (FontInformation) mProperties.get("fontInformation");
        Color color = (Color) mProperties.get("color");
        Color textColor = (Color) mProperties.get("textColor");

        // Unlike fillShape, outlining needs no background color; outerLineWidth, innerLineWidth
        // and separatorLineWidth are unboxed below, so they must be present as well.
        if (startLineHeight != null && endLineHeight != null && innerLineHeight != null && charCount != null)
        {
            // convert values from metrics to screen
            startLineHeight = (int) DesignerXYLayoutPolicy.modelToScreen(startLineHeight);
            endLineHeight = (int) DesignerXYLayoutPolicy.modelToScreen(endLineHeight);
            innerLineHeight = (int) DesignerXYLayoutPolicy.modelToScreen(innerLineHeight);
            separatorLineHeight = (int) DesignerXYLayoutPolicy.modelToScreen(separatorLineHeight);

            Display display = Display.getDefault();
            // Font and text color are set before drawString so that the text uses them.
            if (fontInfo != null)
            {
                FontData fontData = FigureHelper.fontInformationToSwtFontData(fontInfo);
                Font swtFont = ResourceHelper.getFont(display, fontData);
                graphics.setFont(swtFont);
            }
            if (textColor != null)
            {
                graphics.setForegroundColor(SWTDeviceUtil.mtextColorToSWTColor(display, textColor));
            }

            Rectangle r = getBounds();
            int xx = r.x();
            int yy = r.y();
            int width = r.width;
            int height = r.height;

            if (text != null)
            {
                graphics.drawString(text, xx, yy);
            }
            
            // setting line color
            if (color != null)
            {
                graphics.setForegroundColor(SWTDeviceUtil.mtextColorToSWTColor(display, color));
            }

            // drawing lines
            graphics.setLineWidth((int)(outerLineWidth * 1000.0));
            graphics.drawLine(xx, yy + height, xx, yy + height - startLineHeight);
            graphics.drawLine(xx, yy + height, xx + width, yy + height);
            graphics.drawLine(xx + width, yy + height, xx + width, yy + height - endLineHeight);
            
            graphics.setLineWidth((int)(innerLineWidth * 1000.0));
            // This guard avoids a division by zero, and with one character there are no inner
            // ticks.
            if (charCount > 0)
            {
                // Integer division: a width of 100 with 3 characters gives cells of 33 and ticks
                // at xx + 33 and xx + 66, so any remainder goes to the last cell.
                int charWidth = width / charCount;
                for (int i = 1; i < charCount; i++)
                {
                    int charX = xx + charWidth * i;
                    // separatorPositions is matched against tick indices 1 to charCount - 1; a
                    // listed index gets the separator width and height, and the width is set again
                    // for every tick because this branch changes it.
                    if (separatorPositions != null && separatorPositions.contains(i))
                    {
                        graphics.setLineWidth((int)(separatorLineWidth * 1000.0));
                        graphics.drawLine(charX, yy + height, charX, yy + height - separatorLineHeight);
                    }
                    else
                    {
                        graphics.setLineWidth((int)(innerLineWidth * 1000.0));
                        graphics.drawLine(charX, yy + height, charX, yy + height - innerLineHeight);
                    }
                }
            }
        }
    }
    
    /**
     * Returns the live map, not a copy, so callers configure the figure by filling it.
     */
    public HashMap<String, Object> getProperties()
    {
        return mProperties;
    }

    /**
     * Transparency is ignored here, and isTransparent always returns false.
     */
    public void setTransparent(boolean transparent)
    {
        // do nothing
    }

    public boolean isTransparent()
    {
        return false;
    }
}
