/*
 * Models the parameterless .ETX command on top of AbstractImgSyntax. The constructor binds it to
 * MTextCommand.ETX, and generateLine renders the fixed text unless the element is empty. The
 * property methods expose an empty property set.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/** Class represents the <code>.ETX</code> command.
  */
public final class AtomEtxSyntax extends AbstractImgSyntax {


    // /////////////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////////////

    /** Constructor.
      * @param parent The parent.
      * @param snippet The snippet.
      *      This parameter can be <code>null</code>
      */
    public AtomEtxSyntax(
            final ISyntaxElement parent,
            final ISourceSnippet snippet)
    {
        // The tag is the plain class name with no uniqueTagIdent() suffix, so every instance
        // passes the same tag string.
        super(parent, snippet, MTextCommand.ETX, "AtomEtxSyntax");
    }


    // /////////////////////////////////////////////////////////////////////////////
    // ISyntaxElement implementation
    // /////////////////////////////////////////////////////////////////////////////

    @Override
    String generateLine() {
        // When the element is empty, no line is produced: the method returns null rather than an
        // empty string.
        if (isEmpty()) {
            return null;
        }
        
        StringBuffer result = new StringBuffer();
        result.append(".ETX");

        return result.toString();      // EXIT:
    }



    @Override
    boolean isGlobalValue() {
        // Returns true, marking .ETX as a global value, whereas AtomEojSyntax returns false.
        return true;
    }

    @Override
    public Object getPropertyValue(
            final String propertyName)
    {
        // No property exists, so any name yields null, and setPropertyValue below discards
        // whatever it is given.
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
     * Names, categories and classes are parallel arrays. All three are empty, so each getter
     * reports zero properties.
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
