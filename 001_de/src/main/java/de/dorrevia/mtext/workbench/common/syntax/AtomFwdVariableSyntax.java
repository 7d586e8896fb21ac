/*
 * Represents a .FWD command that names a variable. It shares the FWD command constant with
 * AtomFwdSyntax but writes the variable through ifSet in place of the fixed ON. The single
 * variableName property follows the change-test, assign, then notify pattern used across these
 * atoms.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomFwdVariableSyntax extends AtomMTextSyntax {
    /**
     * May be null; the constructor and setter accept null, and generateLine passes it to ifSet
     * instead of appending it directly.
     */
    private VariableName mVariableName;

    public AtomFwdVariableSyntax(ISyntaxElement parent,
                                 ISourceSnippet snippet,
                                 VariableName variableName) {
        super(parent, snippet, MTextCommand.FWD, "AtomFwdVariableSyntax" + uniqueTagIdent());
        mVariableName = variableName;
    }

    @Override
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".FWD ");
        result.append(ifSet(mVariableName));
        return result.toString();
    }

    public VariableName getVariableName() {
        return mVariableName;
    }

    public boolean isVariableNameChanged(VariableName variableName) {
        // Relies on VariableName.equals for the comparison, so two distinct VariableName objects
        // count as equal when that method says so.
        if ((mVariableName == null && variableName != null) || (mVariableName != null && !mVariableName.equals(variableName))) {
            return true;
        }
        return false;
    }

    public void setVariableName(VariableName variableName) {
        // Assigning first means modified, updateSnippet(true) and the variableName event all
        // observe the new name.
        if (isVariableNameChanged(variableName)) {
            mVariableName = variableName;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "variableName");
        }
    }

    @Override
    boolean isGlobalValue() {
        return false;
    }

    @Override
    public Object getPropertyValue(String propertyName) {
        if ("variableName".equals(propertyName)) {
            return toObject(getVariableName());
        }
        return null;
    }

    @Override
    public void setPropertyValue(String propertyName, Object value) {
        if ("variableName".equals(propertyName)) {
            // Only a VariableName or null gets through here; any other type fails the cast with
            // ClassCastException.
            setVariableName((VariableName) value);
        }
    }

    private static final String[] PROPERTY_NAMES = new String[]{"variableName"};
    private static final String[] PROPERTY_CATEGORIES = new String[1];
    private static final Class[] PROPERTY_CLASSES = new Class[]{VariableName.class};

    @Override
    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    @Override
    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    @Override
    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }

}
