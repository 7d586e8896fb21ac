/*
 * Holds the line width, pen style, colour index, line end and line join of a global line-attribute
 * graphics setting, and writes them back as a ".GRF .LNA" source line. The single-value setters
 * follow a fixed sequence: compare, store, mark modified, refresh the snippet, then fire a named
 * event. setLineAttributes applies up to four values from a LineAttributes object with one
 * modification and one snippet refresh. getLineAttributes goes the other way, building a
 * LineAttributes from the stored fields plus a caller-supplied colour and visibility. Property
 * access by name and the three static arrays cover the five properties in matching order.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.editor.model.graf.LineAttributes;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * The class {@link AtomGrfLnaSyntax} represents a GRF.LNA ("graphics line attributes") 
 * definition.
 */
final public class AtomGrfLnaSyntax
    extends AbstractGrfGlobalSettingSyntax
{
    private LineWidth mLineWidth;
    private LineEnd mLineEnd;
    private LineJoin mLineJoin;
    private PenStyle mPenStyle;
    private int mColorIndex;
    
    /**
     * Creates a GRF.LNA definition.
     * 
     * @param parent the syntax element which represents the element which contains this
     *      (nested) element
     * @param snippet the snippet which represents the source text
     * @param lineWidth the line width
     * @param lineEnd the line end type
     * @param lineJoin the line join type
     * @param penStyle the pen style
     * @param colorIndex the index of an RGB color
     */
    public AtomGrfLnaSyntax(ISyntaxElement parent, ISourceSnippet snippet, LineWidth lineWidth,
        LineEnd lineEnd, LineJoin lineJoin, PenStyle penStyle, int colorIndex)
    {
        // The tag is a fixed string with no unique suffix.
        super(parent, snippet, MGrafCommand.LNA, "AtomGrfLnaSyntax");
        mLineWidth = lineWidth;
        mLineEnd = lineEnd;
        mLineJoin = lineJoin;
        mPenStyle = penStyle;
        mColorIndex = colorIndex;
    }
    
    /**
     * Generates the source line based on the attributes.
     * 
     * Following line is generated:
     * <br>.GRF .LNA «WIDTH/PATTERN/COLOR INDEX» «LINE ENDS/CORNERS»
     */
    @Override
    String generateLine()
    {
        // if nothing to generate, indicate nothing via null
        if (isEmpty())
            return null;
        StringBuffer result = new StringBuffer();
        result.append(".GRF .LNA ");
        // append the line width in centimetres (with three decimals) 
        result.append(Math.round(Constants.twipsToUnit(mLineWidth.getLineWidth(), Constants.MTextUnit.CM)*1000.0)/1000.0
            + "cm");
        // The width is rounded through Math.round(x*1000)/1000.0, e.g. 1.23456 becomes 1235 and
        // then 1.235. The result is concatenated as a double, so a whole value prints as "2.0cm".
        // mLineWidth and mPenStyle are dereferenced here without a null check, unlike line end and
        // join below.
        result.append("/");
        result.append(mPenStyle.getId());
        result.append("/");
        result.append(mColorIndex);
        result.append(" ");
        // A null line end is written as 0 and a null line join as 1. With both null, a width of
        // 0.5 cm, pen id 1 and colour index 3, the line reads ".GRF .LNA 0.5cm/1/3 0/1".
        result.append(mLineEnd != null ? mLineEnd.getId() : 0);
        result.append("/");
        result.append(mLineJoin != null ? mLineJoin.getId() : 1);
        return result.toString();
    }

    /** The line width */
    public LineWidth getLineWidth()
    {
        return mLineWidth;
    }

    public boolean isLineWidthChanged(LineWidth lineWidth)
    {
        // Same null-safe rule as the other object-valued checks: null to null is unchanged, and
        // any other mismatch, including a new null, is a change.
        if (mLineWidth == null && lineWidth != null ||
            mLineWidth != null && !mLineWidth.equals(lineWidth))
        {
            return true;
        }
        return false;
    }
    
    public void setLineWidth(LineWidth lineWidth)
    {
        if (isLineWidthChanged(lineWidth))
        {
            // The field is stored before updateSnippet so the regenerated line includes it. The
            // event follows the snippet refresh.
            mLineWidth = lineWidth;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "lineWidth");
        }
    }

    /** The line end type */
    public LineEnd getLineEnd()
    {
        return mLineEnd;
    }

    public boolean isLineEndChanged(LineEnd lineEnd)
    {
        if (mLineEnd == null && lineEnd != null ||
            mLineEnd != null && !mLineEnd.equals(lineEnd))
        {
            return true;
        }
        return false;
    }
    
    public void setLineEnd(LineEnd lineEnd)
    {
        if (isLineEndChanged(lineEnd))
        {
            mLineEnd = lineEnd;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "lineEnd");
        }
    }

    /** The line join type */
    public LineJoin getLineJoin()
    {
        return mLineJoin;
    }

    public boolean isLineJoinChanged(LineJoin lineJoin)
    {
        if (mLineJoin == null && lineJoin != null ||
            mLineJoin != null && !mLineJoin.equals(lineJoin))
        {
            return true;
        }
        return false;
    }
    
    public void setLineJoin(LineJoin lineJoin)
    {
        if (isLineJoinChanged(lineJoin))
        {
            mLineJoin = lineJoin;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "lineJoin");
        }
    }

    /** The pen style */
    public PenStyle getPenStyle()
    {
        return mPenStyle;
    }

    public boolean isPenStyleChanged(PenStyle penStyle)
    {
        if (mPenStyle == null && penStyle != null ||
            mPenStyle != null && !mPenStyle.equals(penStyle))
        {
            return true;
        }
        return false;
    }
    
    public void setPenStyle(PenStyle penStyle)
    {
        if (isPenStyleChanged(penStyle))
        {
            mPenStyle = penStyle;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "penStyle");
        }
    }

    /** The index of an RGB color */
    public int getColorIndex()
    {
        return mColorIndex;
    }

    public boolean isColorIndexChanged(int colorIndex)
    {
        // The colour index is a plain int, so this is a direct comparison with no null case.
        if (mColorIndex != colorIndex)
            return true;
        return false;
    }
    
    public void setColorIndex(int colorIndex)
    {
        if (isColorIndexChanged(colorIndex))
        {
            mColorIndex = colorIndex;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "colorIndex");
        }
    }

    /** {@inheritDoc} */
    @Override
    boolean isGlobalValue()
    {
        // Returning true marks this command as a global setting, in contrast to the ellipse
        // command, which returns false.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Object getPropertyValue(String propertyName)
    {
        if ("lineWidth".equals(propertyName))
            return toObject(getLineWidth());
        else if ("lineEnd".equals(propertyName))
            return toObject(getLineEnd());
        else if ("lineJoin".equals(propertyName))
            return toObject(getLineJoin());
        else if ("penStyle".equals(propertyName))
            return toObject(getPenStyle());
        else if ("colorIndex".equals(propertyName))
            return toObject(getColorIndex());
        else
            return null;
    }

    /**
     * The name tests are independent ifs. An unknown name does nothing, and a value of the wrong
     * type for the four object properties throws ClassCastException from the cast.
     */
    @Override
    public void setPropertyValue(String propertyName, Object value)
    {
        if ("lineWidth".equals(propertyName))
            setLineWidth((LineWidth) value);
        if ("lineEnd".equals(propertyName))
            setLineEnd((LineEnd) value);
        if ("lineJoin".equals(propertyName))
            setLineJoin((LineJoin) value);
        if ("penStyle".equals(propertyName))
            setPenStyle((PenStyle) value);
        if ("colorIndex".equals(propertyName))
            setColorIndex(intValue(value));
    }

    /**
     * These names, PROPERTY_CLASSES and PROPERTY_CATEGORIES are matched by index, so colorIndex at
     * position 4 pairs with int.class. The arrays are returned directly and shared by all callers.
     */
    private static final String[] PROPERTY_NAMES = 
    {
        "lineWidth",
        "lineEnd",
        "lineJoin",
        "penStyle",
        "colorIndex"
    };
    /**
     * Five null entries, one per property name.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[5]; // empty -> uncategorised
    private static final Class[] PROPERTY_CLASSES = 
    {
        LineWidth.class,
        LineEnd.class,
        LineJoin.class,
        PenStyle.class,
        int.class
    };
    
    @Override
    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    @Override
    public Class[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }

    @Override
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }

    /**
     * The colour comes from the caller and mColorIndex plays no part; the visibility flag given to
     * LineAttributes is the one passed by the caller.
     */
    LineAttributes getLineAttributes(Color color, boolean visible)
    {
        // Pen style, width, end and join come from the stored fields, the same four that
        // setLineAttributes writes back, so a round trip through both methods keeps them.
        return new LineAttributes(mLineWidth, mPenStyle, color, visible, mLineEnd, mLineJoin);
    }
    
    /**
     * Only pen style, width, line end and line join are taken from attrs; mColorIndex is left as
     * it is. Fields are assigned directly rather than through the setters, so several changes
     * cause one modified() and one updateSnippet instead of one per value.
     */
    void setLineAttributes(LineAttributes attrs)
    {
        PenStyle penStyle = attrs.getLineStyle();
        boolean penUpdated = false;
        if (isPenStyleChanged(penStyle))
        {
            mPenStyle = penStyle;
            penUpdated = true;
        }
        LineWidth lineWidth = attrs.getLineWidth();
        boolean widthUpdated = false;
        if (isLineWidthChanged(lineWidth))
        {
            mLineWidth = lineWidth;
            widthUpdated = true;
        }
        LineEnd lineEnd = attrs.getLineEnd();
        boolean lineEndChanged = false;
        if (isLineEndChanged(lineEnd))
        {
            mLineEnd = lineEnd;
            lineEndChanged = true;
        }
        LineJoin lineJoin = attrs.getLineJoin();
        boolean lineJoinChanged = false;
        if (isLineJoinChanged(lineJoin))
        {
            mLineJoin = lineJoin;
            lineJoinChanged = true;
        }
        // Nothing happens when all four values are equal. Otherwise the snippet is refreshed once,
        // then events fire for each changed value in the order penStyle, lineWidth, lineEnd,
        // lineJoin.
        if (penUpdated || widthUpdated || lineEndChanged || lineJoinChanged)
        {
            modified();
            updateSnippet(true);
            if (penUpdated)
                firePropertyChangeEvent(this, this, "penStyle");
            if (widthUpdated)
                firePropertyChangeEvent(this, this, "lineWidth");
            if (lineEndChanged)
                firePropertyChangeEvent(this, this, "lineEnd");
            if (lineJoinChanged)
                firePropertyChangeEvent(this, this, "lineJoin");
        }
    }
}
