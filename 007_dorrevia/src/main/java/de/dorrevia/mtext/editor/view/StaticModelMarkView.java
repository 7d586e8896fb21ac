package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.StaticModelMark;

/**
 * Instances of this class are used for layouting static model marks in documents.
 * These marks are used by the visitor to create SectionPointer objects on model generation.
 * 
 */
public class StaticModelMarkView extends InvisibleView
{
    private StaticModelMark mMark;

    public StaticModelMarkView(ViewFactory factory, StaticModelMark mark)
    {
        super(mark, null);
        mMark = mark;
    }
    
    public String toString()
    {
        return mMark.toString();
    }
    
    public String getStaticSectionUri()
    {
        return mMark.getStaticSectionUri();
    }
}
