/*
 * Mutable set of flags and references used when displaying an element's style; each setter only
 * stores its argument. By default: not dynamic, matcher not accepted, column style searched, and
 * child styles not limited to those from parent styles.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.dom.Par;

import org.eclipse.swt.widgets.Composite;

/**
 * Supports various options have to be used when displaying the style of an element.
 */
public class StyleCompositeCreationOptions
{
    private boolean mDynamic = false;
    private boolean mAcceptMatcher = false;
    /**
     * Set only together with the accept flag, through setAcceptMatcher.
     */
    private Par mParToAccept;

    /**
     * Stays null unless a caller sets it.
     */
    private Composite mAlternativeParentComposite;

    /**
     * Indicates if the search for a definedStyle should also include the column style if existing
     */
    private boolean mSearchInColumnStyle = true;
    
    private boolean mOnlyChildStylesFromParentStyles = false;
    
    public void setDynamic(boolean dynamic)
    {
        mDynamic = dynamic;
    }
    
    public boolean isDynamic()
    {
        return mDynamic;
    }
    
    public void setAcceptMatcher(boolean acceptMatcher, Par par)
    {
        // Both values are stored as given; passing false with a paragraph still keeps that
        // paragraph.
        mAcceptMatcher = acceptMatcher;
        mParToAccept = par;
    }
    
    public Par getParToAccept()
    {
        return mParToAccept;
    }
    
    public boolean shouldAcceptMatcher()
    {
        return mAcceptMatcher;
    }
    
    public void setAlternativeParentComposite(Composite alternativeStyleComposite)
    {
        mAlternativeParentComposite = alternativeStyleComposite;
    }
    
    public Composite getAlternativeParentComposite()
    {
        return mAlternativeParentComposite;
    }
    
    public boolean isSearchInColumnStyle()
    {
        return mSearchInColumnStyle;
    }

    public void setSearchInColumnStyle(boolean searchInColumnStyle)
    {
        mSearchInColumnStyle = searchInColumnStyle;
    }
    
    public boolean isOnlyChildStylesFromParentStyles()
    {
        return mOnlyChildStylesFromParentStyles;
    }
    
    public void setOnlyChildStylesFromParentStyles(boolean onlyChildStylesFromParentStyles)
    {
        mOnlyChildStylesFromParentStyles = onlyChildStylesFromParentStyles;
    }    
}
