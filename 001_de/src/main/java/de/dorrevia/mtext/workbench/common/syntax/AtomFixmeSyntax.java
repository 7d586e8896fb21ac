package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/** Class represents the <code>.FIXME [message]</code> command.
  */
public final class AtomFixmeSyntax extends AtomMTextSyntax {

    // /////////////////////////////////////////////////////////////////////////////
    // Attributes
    // /////////////////////////////////////////////////////////////////////////////

    /** The message.
     *     This parameter can be <code>null</code>
     */
    private String mMessage;
    
    // /////////////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////////////

    /** Constructor.
      * @param parent The parent.
      * @param snippet The snippet.
      *      This parameter can be <code>null</code>
      * @param message The message.
      *      This parameter can be <code>null</code>
      */
    public AtomFixmeSyntax(
            final ISyntaxElement parent,
            final ISourceSnippet snippet,
            final String message)
    {
        // The tag ident is the class name plus a uniqueTagIdent() suffix. The message may be null.
        super(parent, snippet, MTextCommand.FIXME, "AtomFixmeSyntax" + uniqueTagIdent());
        mMessage = message;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // ISyntaxElement implementation
    // /////////////////////////////////////////////////////////////////////////////

    @Override
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        
        StringBuffer result = new StringBuffer();
        result.append(".FIXME");
        result.append(ifSet(mMessage, " "));

        return result.toString();      // EXIT:
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch value <code>message</code>.
     * @return The message.
     *     This parameter can be <code>null</code>
     */
    public String getMessage() {
        return mMessage;
    }

    /** Check if value <code>message</code> has changed.
      * @param message New property value.
     *     This parameter can be <code>null</code>
     * @return Whether new value is different from current
     */
    public boolean isMessageChanged(
            final String message)
    {
        // This is a null-aware comparison. Two nulls count as unchanged, and null against a
        // message in either direction counts as changed.
        if (   mMessage == null && message != null
            || mMessage != null && !mMessage.equals(message))
        {
            return true;     // EXIT:
        }

        return false;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Modification methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Set a new value for <code>message</code>.
      * @param message New property value.
     *     This parameter can be <code>null</code>
     */
    public void setMessage(
            final String message)
    {
        // Setting an equal message is a no-op, with no modification, snippet update or event.
        if (isMessageChanged(message)) {
            mMessage = message;
            modified();
            // The field is assigned before the snippet update, so the regenerated line shows the
            // new message.
            updateSnippet(true);

            // The event fires last, after the model and snippet hold the new value.
            firePropertyChangeEvent(this, this, "message");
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
        if ("message".equals(propertyName)) {
            // Only message is known. Other names return null.
            return toObject(getMessage());
        }

        return null;
    }

    @Override
    public void setPropertyValue(
            final String   propertyName,
            final Object value)
    {
        if ("message".equals(propertyName)) {
            // A value that is not a String throws ClassCastException. Unknown names are ignored.
            setMessage((String) value);
        }
    }


    /**
     * The three arrays are parallel by index, and String.class matches the cast in
     * setPropertyValue.
     */
    private static final String[] PROPERTY_NAMES = {
            "message",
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
