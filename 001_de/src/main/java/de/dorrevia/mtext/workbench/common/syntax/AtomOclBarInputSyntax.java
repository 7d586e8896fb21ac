/*
 * Holds a string input for the OCL command and writes it unquoted after ".OCL BAR INPUT=". Unlike
 * the integer bar atoms, its change test compares strings and handles null. setPropertyValue
 * passes the value straight through a String cast into the same setter.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * OCL BAR INPUT=#1=<br>
 */
public final class AtomOclBarInputSyntax extends AtomMTextSyntax {

    private String mInput;

    public AtomOclBarInputSyntax(final ISyntaxElement parent, final ISourceSnippet source, final String input) {
        super(parent, source, MTextCommand.OCL, "AtomOclBarInputSyntax" + uniqueTagIdent());
        mInput = input;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    /**
     * The text is appended as it is, so an input of "A1" becomes ".OCL BAR INPUT=A1"; null is
     * returned when isEmpty() is true.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".OCL BAR INPUT=");
        result.append(mInput);
        return result.toString();
    }

    public String getInput() {
        return mInput;
    }

    /**
     * Null-aware comparison: null against null is unchanged, null against "x" or "x" against null
     * is changed, and non-null strings compare by equals, so "x" against a new "x" is unchanged.
     */
    public boolean isInputChanged(final String input) {
        if (mInput == null && input != null || mInput != null && !mInput.equals(input)) {
            return true;
        }
        return false;
    }

    /**
     * Only a change as defined above assigns the field, marks the element modified, refreshes the
     * snippet and fires "input".
     */
    public void setInput(final String input) {
        if (isInputChanged(input)) {
            mInput = input;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "input");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    public Object getPropertyValue(String propertyName) {
        if ("input".equals(propertyName)) {
            return toObject(getInput());
        }
        return null;
    }

    /**
     * A null value passes the cast, and it is stored only if the current input is not already
     * null.
     */
    public void setPropertyValue(String propertyName, final Object value) {
        if ("input".equals(propertyName)) {
            setInput((String) value);
        }
    }

    private final static String[] PROPERTY_NAMES = new String[] {"input"};

    private final static String[] PROPERTY_CATEGORIES = new String[1];

    /**
     * String.class marks the single property as text, unlike the int.class the other bar atoms
     * declare.
     */
    private final static Class[] PROPERTY_CLASSES = new Class[] {String.class};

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
