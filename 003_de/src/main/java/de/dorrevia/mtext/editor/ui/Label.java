package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogLabel;
import de.dorrevia.mtext.editor.model.VariableName;

/**
 * An element of the dialog, namely a label.
 *
 */
public class Label extends DialogItem implements IDialogLabel
{
    private String mCaption;

    private int mFontIndex;
    private int mRotation;
    private VariableName mFocusControl;

    /**
     * Rotation is fixed at construction; there is no setter for it.
     */
    public Label( DialogUnitValue row, DialogUnitValue column,
                  String caption, int fontIndex, int rotation, VariableName focusControl )
    {
        super(row,column);
        mCaption = caption;
        mFontIndex = fontIndex;
        mRotation = rotation;
        mFocusControl = focusControl;
    }

    /**
     * Returns the current caption, so changes made through setCaption are reflected here.
     */
    public String getOriginalText()
    {
        return mCaption;
    }

    public DialogFieldType getId()
    {
        return DialogFieldType.LABEL;
    }

    public int getFontIndex()
    {
        return mFontIndex;
    }

    public String getCaption()
    {
        return mCaption;
    }

    /**
     * Sets the new text of the label.
     *
     * @param caption New text to display on the label.
     */
    public void setCaption( String caption )
    {
        mCaption = caption;
    }

    /**
     * Sets the new font to use to display the label.
     *
     * @param fontIndex Index of the new font.
     */
    public void setFontIndex( int fontIndex )
    {
        mFontIndex = fontIndex;
    }

    /** Returns the rotation of the label. */
    public int getRotation()
    {
        return mRotation;
    }

    /**
     * Labels have no size of their own. Width and height are always null, so callers must check
     * for null before doing layout arithmetic.
     */
    public DialogUnitValue getHeight()
    {
        return null;
    }

    public DialogUnitValue getWidth()
    {
        return null;
    }

    public VariableName getFocusControl()
    {
        return mFocusControl;
    }

    public void setFocusControl( VariableName focusControl )
    {
        mFocusControl = focusControl;
    }

}
