/*
 * Models the '.IP END' command, which carries no values. generateLine emits that fixed text unless
 * isEmpty() reports true, and the property interface exposes nothing.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Represents a single command '.IP END'.
 */
public final class AtomIPEndSyntax
    extends AtomMTextSyntax
{
    /**
     * Creates a new instance of AtomIPEndSyntax.
     * 
     * @param parent
     *            parent of the new object.
     * @param snippet
     *            initial source snippet that derived the created command.
     */
    public AtomIPEndSyntax(ISyntaxElement parent, ISourceSnippet snippet)
    {
        // Uses the IP command constant; only the generated text marks this as the END form.
        super(parent, snippet, MTextCommand.IP, "AtomIPEndSyntax"
                + uniqueTagIdent());
    }

    String generateLine()
    {
        if (isEmpty())
            return null;
        
        StringBuffer result = new StringBuffer();
        result.append(".IP END");
        
        return result.toString();
    }
    
    
    //-------------------------------------------------------------------------
    // property access
    //-------------------------------------------------------------------------

    boolean isGlobalValue()
    {
        return false;
    }
   
    public Object getPropertyValue(String id)
    {
        // No properties exist, so every id yields null.
        return null;
    }
    
    /**
     * Ignores every id and value, so nothing is recorded as modified and no event fires.
     */
    public void setPropertyValue(String id, Object value)
    {
    }
    
    /**
     * The three empty arrays report zero properties and keep the same length as one another.
     */
    private static final String PROPERTY_NAMES[] =
    {
    };
    private static final String PROPERTY_CATEGORIES[] =
    {
    };
    private static final Class PROPERTY_CLASSES[] =
    {
    };
    
    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }
    
    public Class[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }
    
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
}
