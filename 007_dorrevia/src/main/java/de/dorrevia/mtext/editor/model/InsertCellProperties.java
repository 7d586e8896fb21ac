/*
 * Collects the borders, color, styles and font to give a newly inserted table cell and its
 * paragraph. Values come from the constructor, the setters, or assignFromCell, which copies them
 * from an existing cell either only into unset fields or, with override, into all of them.
 * applyCellProperties and applyParagraphProperties then write the collected values onto the new
 * cell and its paragraph, and getBorders builds the border set.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InsertCellProperties
{
    /**
     * Side borders stay null until set; getBorders looks only at the left one to decide whether
     * any were set.
     */
    private Border mLeft;
    private Border mTop;
    private Border mRight;
    private Border mBottom;
    private Color mCellColor;
    private String mCellParStyle;
    private FontData mCellFont;
    private ParagraphStyle mParStyle;
    private ParagraphProperties mParProps;
    private ParagraphAlign mParAlign;

    /**
     * Initializes the properties from the default settings of the document
     */
    public InsertCellProperties()
    {
    }

    /**
     * Initializes the properties from the default settings of the section
     * 
     * @param font default font data
     * @param borders Default borders
     */
    public InsertCellProperties(final FontData font, final TableCellBorders borders)
    {
        mCellFont = font;
        // Without borders all four sides stay null, so getBorders falls back to the simple
        // borders.
        if (borders != null) {
            mLeft = borders.getLeft();
            mTop = borders.getTop();
            mRight = borders.getRight();
            mBottom = borders.getBottom();
        }
    }
    
    /**
     * Returns the first child that is a paragraph, or null when the cell has none, including an
     * empty cell.
     */
    private Paragraph getCellParagraph(final TableCell cell)
    {
        int n = cell.getChildCount();
        
        for (int i = 0; i < n; ++i) {
            Element child = cell.getChild(i);
            if (child instanceof Paragraph)
                return (Paragraph)child;
        }
        
        return null;
    }

    void applyParagraphProperties(final Paragraph par)
    {
        if (mParStyle != null)
            par.setStyle(mParStyle, false);
        
        // Properties are copied one key at a time from the map form; the alignment is set only
        // inside this branch, so a style alone leaves the alignment untouched.
        if (mParProps != null) {
            HashMap<String, Object> props = mParProps.toHashMap();
            
            Iterator iter = props.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry e = (Map.Entry)iter.next();
                
                String key = (String)e.getKey();
                par.setPropertyValue(key, e.getValue());
            }
            
            par.setAlign(mParAlign);
        }
    }
    
    void applyCellProperties(final Document document, final TableCell newCell)
    {
        // The background color is set even when it is null, so an unset color is passed on as
        // null.
        newCell.setBackgroundColor(mCellColor, false);
        if (mCellParStyle != null)
            newCell.setParagraphStyleValue(document.getStyle(mCellParStyle));        
    }    

    void assignFromCell(final TableCell cell, final boolean override)
    {
        TableCellBorders nextBorders = cell.getBorders();
        // Without override only fields that are still null are filled; with override every border
        // is taken from the cell.
        if (mLeft == null || override) mLeft = nextBorders.getLeft();
        if (mTop == null || override) mTop = nextBorders.getTop();
        if (mBottom == null || override) mBottom = nextBorders.getBottom();
        if (mRight == null || override) mRight = nextBorders.getRight();
        // A null cell color never replaces a stored one, even with override.
        if (mCellColor == null || override) {
            Color color = cell.getBackgroundColorValue();
            if (color != null)
                mCellColor = color;
        }
        if (mCellParStyle == null || override) 
            mCellParStyle = cell.getParagraphStyle() == null ? null : cell.getParagraphStyle().getName();
        
        // Font and paragraph settings are copied only with override: the cell font first, then the
        // first paragraph's font, style, properties and alignment when one exists.
        if (override) {
            mCellFont = cell.getElementFont();
            
            Paragraph p = getCellParagraph(cell);
            if (p != null) {
                mCellFont = p.getElementFont();
                mParStyle = p.getStyle(false);
                // The paragraph itself is kept as the property source, so applyParagraphProperties
                // reads its values at the time it is called.
                mParProps = p;
                mParAlign = p.getAlign();
            }
        }
    }
    
    TableCellBorders getBorders()
    {
        // Example: a null left border returns SIMPLE_BORDERS even if other sides are set; a set
        // left border builds borders from all four fields, including any that are null.
        return mLeft == null ? TableBorderStyle.SIMPLE_BORDERS : new TableCellBorders(mLeft, mTop, mRight, mBottom);
    }
    
    public Border getLeft()
    {
        return mLeft;
    }

    public Border getTop()
    {
        return mTop;
    }

    public Border getRight()
    {
        return mRight;
    }

    public Border getBottom()
    {
        return mBottom;
    }

    public Color getCellColor()
    {
        return mCellColor;
    }

    public String getCellParStyle()
    {
        return mCellParStyle;
    }

    public FontData getCellFont()
    {
        return mCellFont;
    }

    public ParagraphStyle getParStyle()
    {
        return mParStyle;
    }

    public ParagraphProperties getParProps()
    {
        return mParProps;
    }

    public ParagraphAlign getParAlign()
    {
        return mParAlign;
    }

    public void setLeft(final Border left)
    {
        mLeft = left;
    }

    public void setTop(final Border top)
    {
        mTop = top;
    }

    public void setRight(final Border right)
    {
        mRight = right;
    }

    public void setBottom(final Border bottom)
    {
        mBottom = bottom;
    }

    public void setCellColor(final Color cellColor)
    {
        mCellColor = cellColor;
    }

    public void setCellParStyle(final String cellParStyle)
    {
        mCellParStyle = cellParStyle;
    }

    public void setCellFont(final FontData cellFont)
    {
        mCellFont = cellFont;
    }

    public void setParStyle(final ParagraphStyle parStyle)
    {
        mParStyle = parStyle;
    }

    public void setParProps(final ParagraphProperties parProps)
    {
        mParProps = parProps;
    }

    public void setParAlign(final ParagraphAlign parAlign)
    {
        mParAlign = parAlign;
    }
}
