package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/** Class represents the <code>.FIELDTYPE</code> command.
  */
public final class AtomFieldTypeSyntax extends AtomMTextSyntax {

    // /////////////////////////////////////////////////////////////////////////////
    // Attributes
    // /////////////////////////////////////////////////////////////////////////////

    /** The name.
     *     This parameter can be <code>null</code>
     */
    private String mName;
    
    /** The allowed read operations.
            */
    private StringValues mAllowRead;

    /** The allowed write operations.
            */
    private StringValues mAllowWrite;

    /** The denied read operations.
        */
    private StringValues mDenyRead;

    /** The denied write operations.
        */
    private StringValues mDenyWrite;

    // /////////////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////////////


    /** Constructor.
     * @param parent The parent.
     * @param snippet The snippet.
     *
     * @param name The name.
     *     This parameter can be <code>null</code>
      * @param allowRead The allowed read operations.
        *      This parameter can be <code>null</code>
      * @param allowWrite The allowed write operations.
        *      This parameter can be <code>null</code>
      * @param denyRead The denied read operations.
        *      This parameter can be <code>null</code>
      * @param denyWrite The denied write operations.
        *      This parameter can be <code>null</code>
            */
    public AtomFieldTypeSyntax(
            final ISyntaxElement parent,
            final ISourceSnippet snippet,
            final String name,
            final StringValues allowRead,
            final StringValues allowWrite,
            final StringValues denyRead,
            final StringValues denyWrite)
    {
        // The tag ident is the class name plus a uniqueTagIdent() suffix. All four access lists
        // are stored as given and may be null.
        super(parent, snippet, MTextCommand.FIELDTYPE, "AtomFieldTypeSyntax" + uniqueTagIdent());
        mName = name;
        mAllowRead = allowRead;
        mAllowWrite = allowWrite;
        mDenyRead = denyRead;
        mDenyWrite = denyWrite;
        // Both placement calls come after super, so they take effect on top of whatever the base
        // constructor set. The element is placed at the snippet top with sort order -1.
        setInsertAt(InsertionPoint.SNIPPET_TOP);
        setSortOrder(-1);
    }


    // /////////////////////////////////////////////////////////////////////////////
    // ISyntaxElement implementation
    // /////////////////////////////////////////////////////////////////////////////

    @Override
    String generateLine() {
        // An empty element yields null. Otherwise the line is .FIELDTYPE, a space, the name as
        // formatted by formatApposString, and then the four access lists.
        if (isEmpty()) {
            return null;
        }
        
        StringBuffer result = new StringBuffer();
        result.append(".FIELDTYPE ");
        result.append(formatApposString(mName));

        // The call order fixes the order in the line: allowRead, allowWrite, denyRead, denyWrite.
        // All four are appended with the same false flag.
        appendProperty(result, "allowRead", mAllowRead, false);
        appendProperty(result, "allowWrite", mAllowWrite, false);
        appendProperty(result, "denyRead", mDenyRead, false);
        appendProperty(result, "denyWrite", mDenyWrite, false);

        return result.toString();      // EXIT:
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch value <code>name</code>.
     * @return The name.
     *     This parameter can be <code>null</code>
     */
    public String getName() {
        return mName;
    }

    /** Check if value <code>name</code> has changed.
      * @param name New property value.
     *     This parameter can be <code>null</code>
     * @return Whether new value is different from current
     */
    public boolean isNameChanged(
            final String name)
    {
        // This is a null-aware comparison. Two nulls count as unchanged, and null against a name
        // in either direction counts as changed.
        if (   mName == null && name != null
            || mName != null && !mName.equals(name))
        {
            return true;     // EXIT:
        }

        return false;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Modification methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Set a new value for <code>name</code>.
      * @param name New property value.
     *     This parameter can be <code>null</code>
     */
    public void setName(
            final String name)
    {
        // An equal name is a no-op. Otherwise the field is set before the snippet update, and the
        // event fires last.
        if (isNameChanged(name)) {
            mName = name;
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "name");
        }
    }

    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch value <code>allowRead</code>.
        * @return The allowed read operations.
            *     This parameter can be <code>null</code>
        */
    public StringValues getAllowRead() {
        return mAllowRead;
    }

    /** Check if value <code>allowRead</code> has changed.
        * @param allowRead New property value.
        *     This parameter can be <code>null</code>
     * @return Whether new value is different from current
     */
    public boolean isAllowReadChanged(
            final StringValues allowRead)
    {
        // The lists are compared with StringValues.equals, so whether two distinct instances count
        // as unchanged depends on that method.
        if (   mAllowRead == null && allowRead != null
            || mAllowRead != null && !mAllowRead.equals(allowRead))
        {
            return true;     // EXIT:
        }

        return false;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Modification methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Set a new value for <code>allowRead</code>.
        * @param allowRead New property value.
        *     This parameter can be <code>null</code>
     */
    public void setAllowRead(
            final StringValues allowRead)
    {
        // An equal list is a no-op. The field is assigned before updateSnippet so the regenerated
        // line contains it, and the event comes last.
        if (isAllowReadChanged(allowRead)) {
            mAllowRead = allowRead;
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "allowRead");
        }
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch value <code>allowWrite</code>.
        * @return The allowed write operations.
            *     This parameter can be <code>null</code>
        */
    public StringValues getAllowWrite() {
        return mAllowWrite;
    }

    /** Check if value <code>allowWrite</code> has changed.
        * @param allowWrite New property value.
        *     This parameter can be <code>null</code>
     * @return Whether new value is different from current
     */
    public boolean isAllowWriteChanged(
            final StringValues allowWrite)
    {
        // This is the same null-aware equals check as for allowRead.
        if (   mAllowWrite == null && allowWrite != null
            || mAllowWrite != null && !mAllowWrite.equals(allowWrite))
        {
            return true;     // EXIT:
        }

        return false;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Modification methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Set a new value for <code>allowWrite</code>.
        * @param allowWrite New property value.
        *     This parameter can be <code>null</code>
     */
    public void setAllowWrite(
            final StringValues allowWrite)
    {
        // This follows the same order as the other setters: assign, mark modified, update the
        // snippet, then notify.
        if (isAllowWriteChanged(allowWrite)) {
            mAllowWrite = allowWrite;
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "allowWrite");
        }
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch value <code>denyRead</code>.
        * @return The denied read operations.
            */
    public StringValues getDenyRead() {
        return mDenyRead;
    }

    /** Check if value <code>denyRead</code> has changed.
        * @param denyRead New property value.
    * @return Whether new value is different from current
     */
    public boolean isDenyReadChanged(
            final StringValues denyRead)
    {
        // This is the same null-aware equals check, relying on StringValues.equals.
        if (   mDenyRead == null && denyRead != null
            || mDenyRead != null && !mDenyRead.equals(denyRead))
        {
            return true;     // EXIT:
        }

        return false;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Modification methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Set a new value for <code>denyRead</code>.
        * @param denyRead New property value.
         */
    public void setDenyRead(
            final StringValues denyRead)
    {
        // An equal list is a no-op. Otherwise the event follows the snippet update so listeners
        // see the new line.
        if (isDenyReadChanged(denyRead)) {
            mDenyRead = denyRead;
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "denyRead");
        }
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch value <code>denyWrite</code>.
        * @return The denied write operations.
            */
    public StringValues getDenyWrite() {
        return mDenyWrite;
    }

    /** Check if value <code>denyWrite</code> has changed.
        * @param denyWrite New property value.
    * @return Whether new value is different from current
     */
    public boolean isDenyWriteChanged(
            final StringValues denyWrite)
    {
        // This is the same null-aware equals check, relying on StringValues.equals.
        if (   mDenyWrite == null && denyWrite != null
            || mDenyWrite != null && !mDenyWrite.equals(denyWrite))
        {
            return true;     // EXIT:
        }

        return false;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // Modification methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Set a new value for <code>denyWrite</code>.
        * @param denyWrite New property value.
         */
    public void setDenyWrite(
            final StringValues denyWrite)
    {
        // An equal list is a no-op. Otherwise the order is assign, modify, update the snippet,
        // then fire the event.
        if (isDenyWriteChanged(denyWrite)) {
            mDenyWrite = denyWrite;
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "denyWrite");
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
        // Each property name is matched on its own. Unknown names fall through to null.
        if ("name".equals(propertyName)) {
            return toObject(getName());
        }

        if ("allowRead".equals(propertyName)) {
            return toObject(getAllowRead());
        }

        if ("allowWrite".equals(propertyName)) {
            return toObject(getAllowWrite());
        }

        if ("denyRead".equals(propertyName)) {
            return toObject(getDenyRead());
        }

        if ("denyWrite".equals(propertyName)) {
            return toObject(getDenyWrite());
        }

        return null;
    }

    @Override
    public void setPropertyValue(
            final String   propertyName,
            final Object value)
    {
        // These are independent ifs, not else-if, but at most one matches because the names
        // differ. A value of the wrong type throws ClassCastException in the matching cast.
        if ("name".equals(propertyName)) {
            setName((String) value);
        }

        if ("allowRead".equals(propertyName)) {
            setAllowRead((StringValues) value);
        }

        if ("allowWrite".equals(propertyName)) {
            setAllowWrite((StringValues) value);
        }

        if ("denyRead".equals(propertyName)) {
            setDenyRead((StringValues) value);
        }

        if ("denyWrite".equals(propertyName)) {
            setDenyWrite((StringValues) value);
        }
    }


    /**
     * Index i of the names, categories and classes arrays describes one property. Keep them
     * aligned when adding or removing a property.
     */
    private static final String[] PROPERTY_NAMES = {
            "name",
            "allowRead",
            "allowWrite",
            "denyRead",
            "denyWrite",
    };

    private static final String[] PROPERTY_CATEGORIES = {
            null,
            null,
            null,
            null,
            null,
    };

    /**
     * The classes must agree with the casts in setPropertyValue: String for name, and StringValues
     * for the four lists.
     */
    private static final Class[] PROPERTY_CLASSES = {
            String.class,
            StringValues.class,
            StringValues.class,
            StringValues.class,
            StringValues.class,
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
