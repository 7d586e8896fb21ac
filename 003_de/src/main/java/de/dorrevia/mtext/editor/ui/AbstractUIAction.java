package de.dorrevia.mtext.editor.ui;

import java.io.Serializable;

/**
 * Abstract base class for all UIActions.
 */
class AbstractUIAction implements Serializable {
    
    /**
     * The serial UID for this class.
     */
    private static final long serialVersionUID = -2909622187642151003L;

    /**
     * UI Action identifier.
     */
    private String mName;
    
    /**
     * Unique integer identifier.
     */
    private int mIdent;
    
    /**
     * True, if the UI action should be executed asynchronously.
     */
    private final boolean mAsynchronous;
    
    /**
     * Creates a new AbstractUIAction with default values.
     */
    public AbstractUIAction() {
        // The default action has ident 0 and a null name. Since equality looks only at the ident,
        // all default-built actions of the same class compare equal.
        this(0, null, false);
    }
    
    /**
     * Creates a new AbstractUIAction with the given parameters.
     * 
     * @param ident      unique action identifier
     * @param name       display name of the action
     * @param asynchronous   true, if the UI action should be executed asynchronously
     */    
    AbstractUIAction(final int ident, final String name, boolean asynchronous) {
        mName = name;
        mIdent = ident;
        mAsynchronous = asynchronous;
    }
    
    /**
     * Returns the identifier of this action menu entry.
     * 
     * @return the unique ident number fo this action
     */
    public int getIdent() {
        return mIdent;
    }
    
    /**
     * Returns the display name of this menu entry.
     * 
     * @return   the display name of this menu entry
     */
    public String getName() {
        return mName;
    }

    /**
     * @return true, if the UI action should be executed asynchronously
     */
    boolean isAsynchronous() {
        return mAsynchronous;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only mIdent feeds the hash, matching equals, so the name plays no part in hashing. For
        // example, ident 5 gives 31 * 1 + 5 = 36.
        result = prime * result + mIdent;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        final AbstractUIAction other = (AbstractUIAction) obj;
        // Identity rests on mIdent alone; two actions with the same ident but different names or
        // async flags are equal.
        if (mIdent != other.mIdent) {
            return false;
        }
        return true;
    }  
}
