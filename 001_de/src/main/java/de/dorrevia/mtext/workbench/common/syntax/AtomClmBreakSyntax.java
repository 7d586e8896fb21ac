/*
 * Represents a .CLM BREAK command line. It shares MTextCommand.CLM with AtomClmSyntax and is told
 * apart only by its fixed text, .CLM BREAK. It has no properties, so getPropertyValue returns null
 * for every name, setPropertyValue ignores every call and the three property arrays are empty.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomClmBreakSyntax extends AtomMTextSyntax
{
    public AtomClmBreakSyntax(ISyntaxElement parent, ISourceSnippet snippet)
    {
        super(parent, snippet, MTextCommand.CLM, "AtomClmBreakSyntax" + uniqueTagIdent());
    }
    
    @Override
    String generateLine()
    {
        // An empty atom yields null in place of the fixed text.
        if (isEmpty())
            return null;
        
        StringBuffer result = new StringBuffer();
        result.append(".CLM BREAK");
        return result.toString();
    }
    
    @Override
    boolean isGlobalValue()
    {
        return false;
    }

    @Override
    public Object getPropertyValue(String name)
    {
        return null;
    }
    
    @Override
    public void setPropertyValue(String name, Object value)
    {
    }
    
    private static final String[] PROPERTY_NAMES = new String[] {};
    
    /**
     * Empty like the names array, so all three arrays stay aligned.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[] {};
    
    private static final Class<?>[] PROPERTY_CLASSES = new Class[] {};
    
    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    @Override
    public Class<?>[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }

    @Override
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
}
