/*
 * A paragraph box whose children are lines and other boxes. Besides its element id it can match a
 * note id. It packs two settings into one byte: bit 0 records whether case correction was
 * consumed, and bits 1 to 2 hold the alignment. The line helpers count only LineView children, so
 * line indexes skip other boxes. Sharing properties from another paragraph also copies its
 * alignment.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;

import java.util.Map;

public class ParView extends BoxView<BoxView>
{
    private String mNoteId;
    /**
     * Bit 0 is the case-correction flag. Bits 1 to 2 hold the alignment code: 0 left, 1 right, 2
     * center, 3 justified.
     */
    private byte mFlags;


    ParView (ParentedView parent)
    {
        super(parent);
    }


    public ViewVisitorResult startVisit (ViewVisitor handler, Map userData)
    {
        return handler.visitParStart (this, userData);
    }

    
    public ViewVisitorResult endVisit (ViewVisitor handler, ViewVisitorResult currentResult)
    {
        return handler.visitParEnd (this, currentResult);
    }
    
    
    public void setNoteId (String noteId)
    {
        mNoteId = noteId;
    }
    
    
    public String getNoteId ()
    {
        return mNoteId;
    }
    
    
    /**
     * True when either the element id or the note id equals givenId.
     */
    public boolean matchId (Object givenId)
    {
        boolean superIdMatch = super.matchId (givenId);
        return superIdMatch || (mNoteId != null && mNoteId.equals (givenId));
    }


    public LineView getLastLine ()
    {
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            BoxView child = getChild (i);
            if (child instanceof LineView)
            {
                return (LineView) child;
            }
        }
        
        return null;
    }


    public LineView getFirstLine ()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            BoxView child = getChild (i);
            if (child instanceof LineView)
            {
                return (LineView) child;
            }
        }
        
        return null;
    }
    
    
    /**
     * Returns how many LineView children come before the given line, or -1 if it is not a direct
     * child. Example: for children line, other box, line, the second line gives 1.
     */
    public int getLineIndex (LineView line)
    {
        int result = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            BoxView child = getChild (i);
            if (child == line)
            {
                return result;
            }
            else if (child instanceof LineView)
            {
                result++;
            }
        }
        
        return -1;
    }


    /**
     * Counterpart of getLineIndex that counts only LineView children. It returns null for a
     * negative index or one past the line count.
     */
    public LineView getLine (int index)
    {
        int counter = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            BoxView child = getChild (i);
            if (child instanceof LineView)
            {
                if (counter == index)
                {
                    return (LineView) child;
                }
                else
                {
                    counter++;
                }
            }
        }
        
        return null;
    }


    public int getLineCount ()
    {
        int counter = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            BoxView child = getChild (i);
            if (child instanceof LineView)
            {
                counter++;
            }
        }
        
        return counter;
    }


    public void setCaseCorrectionConsumed (boolean caseCorrectionConsumed)
    {
        byte mask = 1 << 0;
        if (caseCorrectionConsumed)
        {
            mFlags |= mask;
        }
        else
        {
            mFlags &= ~mask;
        }
    }


    public boolean isCaseCorrectionConsumed ()
    {
        byte mask = 1 << 0;
        return (mFlags & mask) != 0;
    }


    /**
     * The mask is 6. Example: flags 5 (binary 101) mask to 4, which is 2<<1, so the result is
     * CENTER.
     */
    public Align getAlign ()
    {
        byte mask = 3 << 1;
        byte value = (byte) (mFlags & mask);
        switch (value)
        {
            case 0:  return Align.LEFT;
            case 1<<1: return Align.RIGHT;
            case 2<<1: return Align.CENTER;
            case 3<<1: return Align.JUSTIFIED;
        }
        return null;        
    }


    /**
     * Null, LEFT and any value not listed all store code 0, so getAlign then reads LEFT. Only bits
     * 1 to 2 change; the case-correction bit is kept.
     */
    public void setAlign (Align align)
    {
        byte value = 0;
        byte mask = 3 << 1;
        if (align != null)
        {
            switch (align)
            {
                case RIGHT: value = 1<<1; break;
                case CENTER: value = 2<<1; break;
                case JUSTIFIED: value = 3<<1; break;
            }
        }
        mFlags = (byte) ((mFlags & ~mask) | value);
    }
    
    
    /**
     * Runs the base sharing first and then copies the alignment, which is kept in mFlags and so
     * must be copied here explicitly.
     */
    protected void shareProperties (View view)
    {
        super.shareProperties (view);
        if (view instanceof ParView)
        {
            setAlign (((ParView)view).getAlign());
        }
    }
    
}
