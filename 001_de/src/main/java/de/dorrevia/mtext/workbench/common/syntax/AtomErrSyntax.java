package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/** Class represents the <code>.ERR [name]</code> command.
  */
public final class AtomErrSyntax extends AtomMTextSyntax {

    // /////////////////////////////////////////////////////////////////////////////
    // Attributes
    // /////////////////////////////////////////////////////////////////////////////

    /** The error model name.
      *     This parameter can be <code>null</code>
      */
    private String mErrorModelName;

    
    // /////////////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////////////

    /** Constructor.
      * @param parent The parent.
      * @param snippet The snippet.
      *      This parameter can be <code>null</code>
      * @param errorModelName The error model name.
      *      This parameter can be <code>null</code>
      */
    public AtomErrSyntax(
            final ISyntaxElement parent,
            final ISourceSnippet snippet,
            final String errorModelName)
    {
        // The tag ident is the class name plus a uniqueTagIdent() suffix. The model name is stored
        // as given and may be null.
        super(parent, snippet, MTextCommand.ERR, "AtomErrSyntax" + uniqueTagIdent());
        mErrorModelName = errorModelName;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // ISyntaxElement implementation
    // /////////////////////////////////////////////////////////////////////////////

    @Override
    String generateLine() {
        // An empty element yields null. Otherwise the line is .ERR, plus a space and the model
        // name only when isSet accepts the name. For example, name X gives .ERR X.
        if (isEmpty()) {
            return null;
        }
        
        StringBuffer result = new StringBuffer();
        result.append(".ERR");
        result.append(isSet(mErrorModelName) ? (" " + mErrorModelName) : "");

        return result.toString();      // EXIT:
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch value <code>errorModelName</code>.
      * @return The error model name.
      *     This parameter can be <code>null</code>
      */
    public String getErrorModelName() {
        return mErrorModelName;
    }

    /** Check if value <code>errorModelName</code> has changed.
      * @param errorModelName New property value.
      *     This parameter can be <code>null</code>
      * @return Whether new value is different from current
      */
    public boolean isErrorModelNameChanged(
            final String errorModelName)
    {
        // This is a null-aware comparison. Two nulls count as unchanged, and null against a value
        // in either direction counts as changed.
        if (   mErrorModelName == null && errorModelName != null
            || mErrorModelName != null && !mErrorModelName.equals(errorModelName))
        {
            return true;     // EXIT:
        }

        return false;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Modification methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Set a new value for <code>errorModelName</code>.
      * @param errorModelName New property value.
      *     This parameter can be <code>null</code>
      */
    public void setErrorModelName(
            final String errorModelName)
    {
        // Setting an equal value is a no-op: there is no modification flag, no snippet update and
        // no event.
        if (isErrorModelNameChanged(errorModelName)) {
            mErrorModelName = errorModelName;
            modified();
            // The field is assigned before the snippet is updated, so the regenerated line already
            // shows the new name.
            updateSnippet(true);

            // The event fires last, so listeners see both the new value and the updated snippet.
            firePropertyChangeEvent(this, this, "errorModelName");
        }
    }


    @Override
    boolean isGlobalValue() {
        return false;
    }

    // /////////////////////////////////////////////////////////////////////////////
    // Extended "Property" interface methods
    // /////////////////////////////////////////////////////////////////////////////

    @Override
    public Object getPropertyValue(
            final String propertyName)
    {
        if ("errorModelName".equals(propertyName)) {
            // Only errorModelName is known. Any other name returns null.
            return toObject(getErrorModelName());
        }

        return null;
    }

    @Override
    public void setPropertyValue(
            final String   propertyName,
            final Object value)
    {
        if ("errorModelName".equals(propertyName)) {
            // A value that is not a String throws ClassCastException. Unknown names are ignored.
            setErrorModelName((String) value);
        }
    }


    /**
     * Index i of PROPERTY_NAMES, PROPERTY_CATEGORIES and PROPERTY_CLASSES describes one property,
     * so entries must be added or removed in all three together.
     */
    private static final String[] PROPERTY_NAMES = {
            "errorModelName",
    };

    private static final String[] PROPERTY_CATEGORIES = {
            null,
    };

    private static final Class[] PROPERTY_CLASSES = {
            String.class,
    };

    /**
     * This returns the shared static array, so callers must not modify it.
     */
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
