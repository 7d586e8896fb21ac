/*
 * Holds a duplicate label's text and a flag saying whether the model set it; both are fixed in the
 * package-private constructor.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Attributes of a duplicate label.
 */
public class DuplicateLabel
{
    private final String mLabel;
    private final boolean mSetFromModel;
    
    DuplicateLabel(String label, boolean setFromModel)
    {
        mLabel = label;
        mSetFromModel = setFromModel;
    }

    public String getLabel()
    {
        return mLabel;
    }

    public boolean isSetFromModel()
    {
        return mSetFromModel;
    }
}
