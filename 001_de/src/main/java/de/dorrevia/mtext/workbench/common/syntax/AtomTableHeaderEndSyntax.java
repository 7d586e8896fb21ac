/*
 * Represents the closing line of a table header block as a syntax element with no editable
 * properties. Unless the element is empty, generateLine returns the fixed text ".TABLEHEADER END".
 * Every property name is ignored by the get and set methods, and the three property arrays have
 * zero length, so there is nothing to edit.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomTableHeaderEndSyntax extends AtomMTextSyntax
{
    public AtomTableHeaderEndSyntax(final ISyntaxElement parent, final ISourceSnippet snippet)
    {
        // Shares the TABLEHEADER command with the opening header element; the END suffix in the
        // generated line is what differs.
        super(parent, snippet, MTextCommand.TABLEHEADER, "AtomTableHeaderEndSyntax" + uniqueTagIdent());
    }
    
    
    @Override
    String generateLine()
    {
        // An empty element produces null rather than text.
        if (isEmpty())
            return null;
        
        final StringBuffer result = new StringBuffer();
        result.append(".TABLEHEADER END");
        return result.toString();
    }
    
    
    @Override
    boolean isGlobalValue()
    {
        return false;
    }
    
    
    @Override
    public Object getPropertyValue(final String propertyName)
    {
        // default
        return null;
    }
    
    
    @Override
    public void setPropertyValue(final String propertyName, final Object value)
    {
        // default
    }
    
    
    /**
     * All three arrays are empty and returned as the same instances on every call.
     */
    private final static String[] PROPERTY_NAMES = new String[0];
    private final static String[] PROPERTY_CATEGORIES = new String[0];
    private final static Class[] PROPERTY_CLASSES = new Class[0];
    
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
