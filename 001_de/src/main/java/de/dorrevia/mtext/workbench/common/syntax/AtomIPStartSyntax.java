package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Represents a single command '.IP START XY'.
 */
public final class AtomIPStartSyntax
    extends AtomMTextSyntax
{
    /**
     * Creates a new instance of AtomIPStartSyntax.
     * 
     * @param parent
     *            parent of the new object.
     * @param snippet
     *            initial source snippet that derived the created command.
     * @param resourceName
     *            the resource name
     * @param originalLine
     *            the original line if the same as the formatted line it is
     *            <code>null</code>
     */
    public AtomIPStartSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            String resourceName, String originalLine)
    {
        // Shares MTextCommand.IP with AtomIPEndSyntax. The class and tag tell the two apart.
        super(parent, snippet, MTextCommand.IP, "AtomIPStartSyntax"
                + uniqueTagIdent());
        
        mResourceName = resourceName;
        mOriginalLine = originalLine;
    }

    String generateLine()
    {
        if (isEmpty())
            return null;
        
        StringBuffer result = new StringBuffer();
        // When isSet(mOriginalLine) is true, the stored original line is written verbatim and the
        // resource name is ignored. Otherwise the line is rebuilt as ".IP START " plus
        // formatResourceName(mResourceName).
        result.append( isSet(mOriginalLine) ? mOriginalLine : ".IP START "
                + formatResourceName(mResourceName) );
        
        return result.toString();
    }
    
    
    //-------------------------------------------------------------------------
    // getter and setter methods for 'resourceName'
    //-------------------------------------------------------------------------
    
    public String getResourceName()
    {
        return mResourceName;
    }
    
    public boolean isResourceNameChanged(String resourceName)
    {
        if ((mResourceName == null && resourceName != null) || (mResourceName != null && !mResourceName.equals(resourceName))) return true;
        return false;
    }
    
    /**
     * Changing the resource name discards any original line so the generated line uses the new name.
     * Clear originalLine so that isSet reports false before the new name is written.
     */
    public void setResourceName(String resourceName)
    {
        if(isResourceNameChanged(resourceName)) {
            mOriginalLine = null;
            mResourceName = resourceName;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_RESOURCENAME);
        }
    }
    
    //-------------------------------------------------------------------------
    // getter and setter methods for 'originalLine'
    //-------------------------------------------------------------------------
    
    
    public String getOriginalLine()
    {
        return mOriginalLine;
    }
    
    public boolean isOriginalLineChanged(String originalLine)
    {
        if ((mOriginalLine == null && originalLine != null) || (mOriginalLine != null && !mOriginalLine.equals(originalLine))) return true;
        return false;
    }
    
    /**
     * Changing this switches generateLine() between verbatim output and output rebuilt from the
     * resource name.
     */
    public void setOriginalLine(String originalLine)
    {
        if(isOriginalLineChanged(originalLine)) {
            mOriginalLine = originalLine;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_ORIGINALLINE);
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
        if (PROPERTY_RESOURCENAME.equals(id)) {
        	return toObject(getResourceName());
        }
        if (PROPERTY_ORIGINALLINE.equals(id)) {
        	return toObject(getOriginalLine());
        }
        return null;
    }
    
    /**
     * The checks are independent ifs, but an id matches at most one name. Both values are cast to
     * String and throw ClassCastException for other types.
     */
    public void setPropertyValue(String id, Object value)
    {
        if (PROPERTY_RESOURCENAME.equals(id)) {
			setResourceName((String) value);
		}
        if (PROPERTY_ORIGINALLINE.equals(id)) {
			setOriginalLine((String) value);
		}
    }
    
    private static final String PROPERTY_RESOURCENAME = "resourceName";
    private static final String PROPERTY_ORIGINALLINE = "originalLine";

    /**
     * The index order resourceName, originalLine must match PROPERTY_CATEGORIES and
     * PROPERTY_CLASSES.
     */
    private static final String PROPERTY_NAMES[] =
    {
        PROPERTY_RESOURCENAME,
        PROPERTY_ORIGINALLINE
    };
    private static final String PROPERTY_CATEGORIES[] =
    {
        null,
        null
    };
    private static final Class PROPERTY_CLASSES[] =
    {
        String.class,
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
    
    /** the resource name **/
    private String mResourceName;

    /** the original line if the same as the formatted line it is <code>null</code> **/
    private String mOriginalLine;
}
