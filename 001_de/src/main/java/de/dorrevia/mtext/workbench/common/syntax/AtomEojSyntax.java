/*
 * Models the parameterless .EOJ command as a syntax element. The constructor binds it to
 * MTextCommand.EOJ, and generateLine renders the fixed text unless the element is empty. The
 * property methods expose an empty property set, so a property editor finds nothing to read or
 * write.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/** Class represents the <code>.EOJ</code> command.
  */
public final class AtomEojSyntax extends AtomMTextSyntax {

    // /////////////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////////////

    /** Constructor.
      * @param parent The parent.
      * @param snippet The snippet.
      *      This parameter can be <code>null</code>
      */
    public AtomEojSyntax(
            final ISyntaxElement parent,
            final ISourceSnippet snippet)
    {
        // The tag is the class name plus uniqueTagIdent(), which gives each instance its own tag
        // string.
        super(parent, snippet, MTextCommand.EOJ, "AtomEojSyntax" + uniqueTagIdent());
    }


    // /////////////////////////////////////////////////////////////////////////////
    // ISyntaxElement implementation
    // /////////////////////////////////////////////////////////////////////////////

    @Override
    String generateLine() {
        // An empty element renders no line at all: it returns null, not an empty string.
        if (isEmpty()) {
            return null;
        }
        
        StringBuffer result = new StringBuffer();
        // No arguments follow the command, so a non-empty element always renders exactly ".EOJ".
        result.append(".EOJ");

        return result.toString();      // EXIT:
    }



    @Override
    boolean isGlobalValue() {
        return false;
    }

    @Override
    public Object getPropertyValue(
            final String propertyName)
    {
        // There are no properties, so every name, known or not, yields null, and setPropertyValue
        // below ignores its input.
        return null;
    }

    @Override
    public void setPropertyValue(
            final String   propertyName,
            final Object value)
    {
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Extended "Property" interface methods
    // /////////////////////////////////////////////////////////////////////////////

    private static final String[] PROPERTY_NAMES = {
    };

    private static final String[] PROPERTY_CATEGORIES = {
    };

    /**
     * The names, categories and classes arrays are parallel and indexed alike. All three are empty
     * here, so each getter below reports zero properties.
     */
    private static final Class[] PROPERTY_CLASSES = {
    };

    @Override
    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    /** {@inheritDoc} */
    @Override
    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    /** {@inheritDoc} */
    @Override
    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }


    

}
