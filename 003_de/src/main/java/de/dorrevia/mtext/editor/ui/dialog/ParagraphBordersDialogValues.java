/*
 * Holds the border, background and spacing choices that a paragraph borders dialog edits, with one
 * BorderAttributes entry per cell side kept in a fixed four-slot array indexed by CellSide
 * ordinal. Callers read, replace or re-flag single sides, fill all sides at once, or copy a whole
 * state from another instance. Each BorderAttributes has only final fields, so any change replaces
 * the slot with a new object rather than mutating it, and sharing entries between instances by
 * copyFrom leaves them independent. Each side's TriState marks whether that side is to be applied;
 * a NOCHANGE side converts to a null Border.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Border;

public class ParagraphBordersDialogValues
{

    /**
     * Slot order follows the CellSide ordinals: 0 left, 1 right, 2 top, 3 bottom.
     */
    private BorderAttributes[] mBorderAttributes;

    private Color mBackgroundColor;

    private Boolean mFrameThroughSpacing;

    /**
     * Must equal the number of CellSide constants, since ordinals are used as array indexes.
     */
    public static final int BORDERATTRIBUTES_NUMBER = 4;

    public static enum CellSide
    {
        VERTICAL_LEFT, VERTICAL_RIGHT, HORIZONTAL_TOP, HORIZONTAL_BOTTOM;
    }

    public ParagraphBordersDialogValues()
    {
        // Every slot starts with the default attributes (NOCHANGE, simple line, width 1, black,
        // indent 0), so get never returns null on a fresh instance.
        mBorderAttributes = new BorderAttributes[BORDERATTRIBUTES_NUMBER];
        for (int i = 0; i < BORDERATTRIBUTES_NUMBER; i++)
        {
            mBorderAttributes[i] = new BorderAttributes();
        }
    }

    public BorderAttributes get(CellSide index)
    {
        return mBorderAttributes[index.ordinal()];
    }

    public void set(CellSide index, BorderAttributes value)
    {
        mBorderAttributes[index.ordinal()] = value;
    }

    /**
     * Keeps type, width, colour and indent of the side and only swaps its TriState, storing a new
     * object.
     */
    public void modify(CellSide index, TriState value)
    {
        set(index, get(index).getModifiedValue(value));
    }

    public Color getBackgroundColor()
    {
        return mBackgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor)
    {
        mBackgroundColor = backgroundColor;
    }

    public Boolean getFrameThroughSpacing()
    {
        return mFrameThroughSpacing;
    }

    public void setFrameThroughSpacing(Boolean frameThroughSpacing)
    {
        this.mFrameThroughSpacing = frameThroughSpacing;
    }

    /**
     * If the side's current attributes describe a different border than the one passed, the side
     * is reset to NOCHANGE while keeping its current border settings.
     */
    public void checkModified(CellSide index, Border border)
    {
        Border currentBorder = get(index).getBorder();
        if (!currentBorder.equals(border))
        {
            setSingleBorderAttributes(index, TriState.NOCHANGE, currentBorder);
        }
    }

    /**
     * The values array is read at indexes 0 to 3, one per side in ordinal order; with borderType
     * NONE no slot is touched at all.
     */
    public void setAllBorderAttributes(TriState[] values, Border.BorderType borderType, int lineWidth, Color color,
            Integer indent)
    {
        for (int i = 0; i < BORDERATTRIBUTES_NUMBER; i++)
        {
            if (!Border.BorderType.NONE.equals(borderType))
            {
                mBorderAttributes[i] = new BorderAttributes(values[i], borderType, lineWidth, color, indent);
            }
        }
    }

    /**
     * Each call goes through modify, so the existing border details of each side are kept and only
     * its TriState changes.
     */
    public void setAllValues(TriState left, TriState right, TriState top, TriState hcenter, TriState bottom)
    {
        modify(CellSide.VERTICAL_LEFT, left);
        modify(CellSide.VERTICAL_RIGHT, right);
        modify(CellSide.HORIZONTAL_TOP, top);
        modify(CellSide.HORIZONTAL_BOTTOM, bottom);
    }

    public void setSingleBorderAttributes(CellSide index, TriState value, Border.BorderType borderType, int lineWidth,
            Color color, Integer indent)
    {
        mBorderAttributes[index.ordinal()] = new BorderAttributes(value, borderType, lineWidth, color, indent);
    }

    /**
     * Slots are copied by reference; this is enough because BorderAttributes cannot be changed
     * after construction.
     */
    public void copyFrom(ParagraphBordersDialogValues values)
    {
        for (int i = 0; i < BORDERATTRIBUTES_NUMBER; i++)
        {
            mBorderAttributes[i] = values.mBorderAttributes[i];
        }
        mBackgroundColor = values.getBackgroundColor();
        mFrameThroughSpacing = values.getFrameThroughSpacing();
    }

    public void setSingleBorderAttributes(CellSide index, TriState value, Border border)
    {
        // A null border becomes a NONE border of width 0, black, indent 0, so the slot is never
        // left null.
        if (border == null)
        {
            mBorderAttributes[index.ordinal()] = new BorderAttributes(value, Border.BorderType.NONE, 0, Color.BLACK, 0);
        }
        else
        {
            mBorderAttributes[index.ordinal()] = new BorderAttributes(value, border.getType(), border.getWidth(),
                    border.getColor(), border.getInset());
        }
    }

    public BorderAttributes getSingleBorderAttributes(CellSide index)
    {
        return mBorderAttributes[index.ordinal()];
    }

    /**
     * Returns null for a NOCHANGE side; otherwise builds the border with inset 0 rather than the
     * stored indent.
     */
    public Border getSingleBorderAttributesAsBorder(CellSide index)
    {
        BorderAttributes attr = getSingleBorderAttributes(index);
        if (attr.getValue().isNoChange()) return null;
        else
            return Border.getBorder(attr.getLineWidth(), attr.getBorderType(), attr.getColor(), 0);
    }

    public class BorderAttributes
    {
        private final TriState mValue;

        private final Border.BorderType mBorderType;

        private final int mLineWidth;

        private final Color mColor;

        private final Integer mIndent;

        /**
         * Default attributes used for every slot by the outer constructor.
         */
        BorderAttributes()
        {
            mValue = TriState.NOCHANGE;
            mBorderType = Border.BorderType.SIMPLE;
            mLineWidth = 1;
            mColor = Color.BLACK;
            mIndent = 0;
        }

        BorderAttributes(TriState value, Border.BorderType BorderType, Integer lineWidth, Color color, Integer indent)
        {
            mValue = value;
            mBorderType = BorderType;
            // A null width falls back to 1; an int argument is autoboxed and kept as is.
            mLineWidth = lineWidth == null ? 1 : lineWidth;
            mColor = color;
            mIndent = indent;
        }

        public BorderAttributes getModifiedValue(TriState value)
        {
            return new BorderAttributes(value, getBorderType(), getLineWidth(), getColor(), getIndent());
        }

        public Color getColor()
        {
            return mColor;
        }

        public int getLineWidth()
        {
            return mLineWidth;
        }

        public Border.BorderType getBorderType()
        {
            return mBorderType;
        }

        public TriState getValue()
        {
            return mValue;
        }

        /**
         * Unlike getSingleBorderAttributesAsBorder, this passes the stored indent as the inset.
         */
        public Border getBorder()
        {
            return Border.getBorder(getLineWidth(), getBorderType(), getColor(), getIndent());
        }

        public Integer getIndent()
        {
            return mIndent;
        }
    }
}
