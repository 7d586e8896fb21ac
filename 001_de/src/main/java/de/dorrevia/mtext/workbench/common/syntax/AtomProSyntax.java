/*
 * Represents a ".PRO" command that switches protection on or off, optionally with a list of
 * allowed operations. generateLine writes the on/off state and adds the list only while protection
 * is on. The flag and the array are separate properties with guarded setters that, on a change,
 * call modified(), update the snippet and fire an event. The name-based property methods map
 * "protect" and "allowedOperations" onto those setters.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.AllowedOperation;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomProSyntax extends AtomMTextSyntax {

    private boolean mProtect;
    private AllowedOperation[] mAllowedOperations;

    public AtomProSyntax(ISyntaxElement parent, ISourceSnippet snippet, boolean protect, AllowedOperation[] allowedOperations) {
        super(parent, snippet, MTextCommand.PRO, "AtomProSyntax" + uniqueTagIdent());
        mProtect = protect;
        mAllowedOperations = allowedOperations;
    }

    /**
     * Returns null when isEmpty() reports true. Otherwise the line is ".PRO ON" or ".PRO OFF", and
     * the allowed operations are appended as an "allow" property through appendProperty only when
     * protection is on and isSet accepts the array. The array stays in the field while protection
     * is off, so switching back on writes it again without re-entering it.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".PRO ");
        result.append(mProtect ? "ON" : "OFF");
        if (mProtect && isSet(mAllowedOperations)) {
            appendProperty(result, "allow",  mAllowedOperations, false, false);
        }
        return result.toString();
    }

    public boolean isProtect() {
        return mProtect;
    }

    public boolean isProtectChanged(boolean protect) {
        // XOR is true only when the two flags differ.
        return mProtect ^ protect;
    }

    public void setProtect(boolean protect) {
        if (isProtectChanged(protect)) {
            mProtect = protect;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "protect");
        }
    }

    public AllowedOperation[] getAllowedOperations() {
        return mAllowedOperations;
    }

    public boolean isAllowedOperationsChanged(AllowedOperation[] allowedOperations) {
        // Null-aware test: true when exactly one side is null, or when equals on the stored array
        // reports a difference.
        if (mAllowedOperations == null && allowedOperations != null || mAllowedOperations != null && !mAllowedOperations.equals(allowedOperations)) {
            return true;
        }
        return false;
    }

    public void setAllowedOperations(AllowedOperation[] allowedOperations) {
        if (isAllowedOperationsChanged(allowedOperations)) {
            mAllowedOperations = allowedOperations;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "allowedOperations");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    public Object getPropertyValue(String propertyName) {
        if ("protect".equals(propertyName)) {
            return toObject(isProtect());
        }
        if ("allowedOperations".equals(propertyName)) {
            return toObject(getAllowedOperations());
        }
        return null;
    }

    /**
     * Protect goes through booleanValue. The operations value is cast straight to
     * AllowedOperation[] and throws ClassCastException for other types.
     */
    public void setPropertyValue(String propertyName, Object value) {
        if ("protect".equals(propertyName)) {
            setProtect(booleanValue(value));
        }
        if ("allowedOperations".equals(propertyName)) {
            setAllowedOperations((AllowedOperation[]) value);
        }
    }

    /**
     * Two index-aligned properties, a boolean and an AllowedOperation array; both category entries
     * are null.
     */
    private static final String[] PROPERTY_NAMES = {"protect", "allowedOperations"};
    private static final String[] PROPERTY_CATEGORIES = new String[2];
    private static final Class[] PROPERTY_CLASSES = {boolean.class, AllowedOperation[].class};

    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }
}
