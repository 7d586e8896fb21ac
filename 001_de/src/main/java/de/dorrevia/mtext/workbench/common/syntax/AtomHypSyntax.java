/*
 * Models one '.HYP' word processing command that holds a language identifier, which generateLine
 * appends after '.HYP '. The identifier changes only through setLanguage, which ignores an equal
 * value. Otherwise it stores the value, calls modified() and updateSnippet(true), and fires a
 * 'language' property change. getPropertyValue and setPropertyValue expose the identifier under
 * that id.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Represents a single word processing command '.HYP xy'.
 */
public final class AtomHypSyntax
    extends AtomMTextSyntax
{
    /**
     * Creates a new instance of AtomHypSyntax.
     * 
     * @param parent
     *            parent of the new object.
     * @param snippet
     *            initial source snippet that derived the created command.
     * @param language
     *            the language identifier
     */
    public AtomHypSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            String language)
    {
        super(parent, snippet, MTextCommand.HYP, "AtomHypSyntax"
                + uniqueTagIdent());
        
        mLanguage = language;
    }

    String generateLine()
    {
        if (isEmpty())
            return null;
        
        StringBuffer result = new StringBuffer();
        result.append(".HYP ");
        // The identifier is written unchanged, so 'de' yields '.HYP de'.
        result.append(mLanguage);
        
        return result.toString();
    }
    
    
    //-------------------------------------------------------------------------
    // getter and setter methods for 'language'
    //-------------------------------------------------------------------------
    
    public String getLanguage()
    {
        return mLanguage;
    }
    
    public boolean isLanguageChanged(String language)
    {
        // Null-safe: two nulls count as unchanged. Otherwise String.equals decides, so a
        // difference only in case still counts as a change.
        if ((mLanguage == null && language != null) || (mLanguage != null && !mLanguage.equals(language))) return true;
        return false;
    }
    
    public void setLanguage(String language)
    {
        if(isLanguageChanged(language)) {
            // The language is assigned before the notifications, so any of them that reads it sees
            // the new value.
            mLanguage = language;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_LANGUAGE);
        }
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
        if (PROPERTY_LANGUAGE.equals(id)) {
        	return toObject(getLanguage());
        }
        return null;
    }
    
    public void setPropertyValue(String id, Object value)
    {
        if (PROPERTY_LANGUAGE.equals(id)) {
			// The cast accepts only a String or null and raises ClassCastException for anything
			// else; ids other than 'language' are ignored.
			setLanguage((String) value);
		}
    }
    
    private static final String PROPERTY_LANGUAGE = "language";

    private static final String PROPERTY_NAMES[] =
    {
        PROPERTY_LANGUAGE
    };
    private static final String PROPERTY_CATEGORIES[] =
    {
        null
    };
    /**
     * Single-entry array parallel to PROPERTY_NAMES, declaring 'language' as a String.
     */
    private static final Class PROPERTY_CLASSES[] =
    {
        String.class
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
    
    //-------------------------------------------------------------------------
    // private members
    //-------------------------------------------------------------------------
    
    
    /** the language identifier **/
    private String mLanguage;
}
