/*
 * Holds the opening line of a table header block with one optional Boolean flag,
 * headerOnFirstPage, where null means the flag was not given. generateLine writes the flag only
 * when it is FALSE, so null and TRUE render identically. The typed setter and setPropertyValue
 * share one change check, so an equal value leaves the element untouched and fires no event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomTableHeaderSyntax extends AtomMTextSyntax
{
    public AtomTableHeaderSyntax(
            final ISyntaxElement parent, final ISourceSnippet snippet,
            final Boolean headerOnFirstPage)
    {
        super(parent, snippet, MTextCommand.TABLEHEADER, "AtomTableHeaderSyntax" + uniqueTagIdent());
        
        // Stored directly; building the element does not count as a modification.
        mHeaderOnFirstPage = headerOnFirstPage;
    }
    
    
    @Override
    String generateLine()
    {
        if (isEmpty())
            return null;
        
        final StringBuffer result = new StringBuffer();
        result.append(".TABLEHEADER");
        // Example: FALSE gives ".TABLEHEADER headerOnFirstPage=False"; TRUE or null gives just
        // ".TABLEHEADER".
        result.append(mHeaderOnFirstPage != null && ! mHeaderOnFirstPage ? " headerOnFirstPage=False" : "");
        return result.toString();
    }
    
    
    public Boolean getHeaderOnFirstPage()
    {
        return mHeaderOnFirstPage;
    }
    
    
    public boolean isHeaderOnFirstPageChanged(final Boolean headerOnFirstPage)
    {
        // Null-aware test: null against null is no change, null against a value is a change, and a
        // value against null is a change because equals(null) returns false.
        if (mHeaderOnFirstPage == null && headerOnFirstPage != null ||
            mHeaderOnFirstPage != null && ! mHeaderOnFirstPage.equals(headerOnFirstPage))
        {
            return true;
        }
        return false;
    }
    
    
    public void setHeaderOnFirstPage(final Boolean headerOnFirstPage)
    {
        if (isHeaderOnFirstPageChanged(headerOnFirstPage))
        {
            // Assigning the field first means modified, updateSnippet(true) and the listeners
            // notified by the event all see the new value.
            mHeaderOnFirstPage = headerOnFirstPage;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "headerOnFirstPage");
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
        if ("headerOnFirstPage".equals(propertyName))
        {
            return toObject(getHeaderOnFirstPage());
        }
        return null;
    }
    
    
    @Override
    public void setPropertyValue(final String propertyName, final Object value)
    {
        if ("headerOnFirstPage".equals(propertyName))
        {
            // The cast throws ClassCastException for a value of another type; null is accepted and
            // clears the flag.
            setHeaderOnFirstPage((Boolean) value);
        }
    }
    
    
    private Boolean mHeaderOnFirstPage;
    
    private final static String[] PROPERTY_NAMES = new String[] { "headerOnFirstPage" };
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
