/*
 * Holds the opening line of a table footer block together with one optional flag,
 * footerOnLastPage. The flag is a Boolean where null means not given, and generateLine writes it
 * only when it is FALSE. Changes made through setFooterOnLastPage or the generic setPropertyValue
 * pass the same change check, so setting an equal value causes no modification, snippet update or
 * event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomTableFooterSyntax extends AtomMTextSyntax
{
    public AtomTableFooterSyntax(
            final ISyntaxElement parent, final ISourceSnippet snippet,
            final Boolean footerOnLastPage)
    {
        super(parent, snippet, MTextCommand.TABLEFOOTER, "AtomTableFooterSyntax" + uniqueTagIdent());
        
        // Stored as given; the constructor neither calls modified nor fires an event.
        mFooterOnLastPage = footerOnLastPage;
    }
    
    
    @Override
    String generateLine()
    {
        if (isEmpty())
            return null;
        
        final StringBuffer result = new StringBuffer();
        result.append(".TABLEFOOTER");
        // Example: FALSE gives ".TABLEFOOTER footerOnLastPage=False"; TRUE and null add nothing,
        // so both produce a bare ".TABLEFOOTER".
        result.append(mFooterOnLastPage != null && ! mFooterOnLastPage ? " footerOnLastPage=False" : "");
        return result.toString();
    }
    
    
    public Boolean getFooterOnLastPage()
    {
        return mFooterOnLastPage;
    }
    
    
    public boolean isFooterOnLastPageChanged(final Boolean footerOnLastPage)
    {
        // Null-aware comparison: null against null is unchanged, null against either value is a
        // change, and TRUE against null is a change because equals(null) is false.
        if (mFooterOnLastPage == null && footerOnLastPage != null ||
            mFooterOnLastPage != null && ! mFooterOnLastPage.equals(footerOnLastPage))
        {
            return true;
        }
        return false;
    }
    
    
    public void setFooterOnLastPage(final Boolean footerOnLastPage)
    {
        if (isFooterOnLastPageChanged(footerOnLastPage))
        {
            // The field is assigned before modified, updateSnippet and the event run, so each of
            // them sees the new value.
            mFooterOnLastPage = footerOnLastPage;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "footerOnLastPage");
        }
    }
    
    
    @Override
    boolean isGlobalValue()
    {
        return false;
    }
    
    
    @Override
    public Object getPropertyValue(final String propertyName)
    {
        if ("footerOnLastPage".equals(propertyName))
        {
            return toObject(getFooterOnLastPage());
        }
        return null;
    }
    
    
    @Override
    public void setPropertyValue(final String propertyName, final Object value)
    {
        if ("footerOnLastPage".equals(propertyName))
        {
            // A non-Boolean value makes the cast throw ClassCastException; null passes through and
            // clears the flag.
            setFooterOnLastPage((Boolean) value);
        }
    }
    
    
    private Boolean mFooterOnLastPage;
    
    private final static String[] PROPERTY_NAMES = new String[] { "footerOnLastPage" };
    private final static String[] PROPERTY_CATEGORIES = new String[1];
    private final static Class[] PROPERTY_CLASSES = new Class[] { Boolean.class };
    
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
}
