/*
 * Content view for an inline field. It counts as one non-empty character whose value is the NUL
 * character, and it keeps focus. It reports text output only for the edit, date, time, combo box
 * and editable combo box field types. It also stores a size increment for content above a label,
 * which callers set and read.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.view.propgroup.InlineFieldProperties;

import java.util.Map;

public class InlineFieldView extends ContentView<ParentedView>
    implements EditableView
{
    /**
     * Zero until setAboveLabelContentSizeIncrement is called; this class only stores it and does
     * not use it.
     */
    private int mAboveLabelContentSizeIncrement;

    InlineFieldView (ParentedView parent, int spanItemId, FormattingToken token)
    {
        super(parent, spanItemId, token, false);
    }

    
    protected PropertyValues createProperties ()
    {
        return new PropertyValues (32, 0.8f);
    }


    public ViewVisitorResult startVisit (ViewVisitor handler, Map userData)
    {
        return handler.visitInlineFieldStart (this, userData);
    }


    public ViewVisitorResult endVisit (ViewVisitor handler, ViewVisitorResult currentResult)
    {
        return handler.visitInlineFieldEnd (this, currentResult);
    }


    public String getValue (boolean includeInvisibleChars)
    {
        return String.valueOf ('\0');
    }

    
    public int length (boolean includeInvisibleChars)
    {
        return 1;
    }


    public boolean isEmpty ()
    {
        return false;
    }


    public boolean maintainsFocus ()
    {
        return true;
    }


    /**
     * Reads the field type property; any type not listed returns false. A null type would throw
     * NullPointerException at the switch.
     */
    public boolean hasTextOutput ()
    {
        InlineFieldType type = getProperty (InlineFieldProperties.FIELD_TYPE);
        switch (type)
        {
            case EDITFIELD:
            case DATEFIELD:
            case TIMEFIELD:
            case COMBOBOX:
            case EDITABLE_COMBOBOX:
                return true;
            
            default:
                return false;
        }
    }


    public void setAboveLabelContentSizeIncrement (int aboveLabelContentSizeIncrement)
    {
        mAboveLabelContentSizeIncrement = aboveLabelContentSizeIncrement;
    }


    public int getAboveLabelContentSizeIncrement ()
    {
        return mAboveLabelContentSizeIncrement;
    }
    

}
