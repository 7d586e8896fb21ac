/*
 * Holds a .MSG command made of an optional variable and a message text, renders it as a .MSG line,
 * and exposes both as named properties. Setters store a value only when their change test reports
 * a difference, then call modified() and updateSnippet(true) and fire an event named after the
 * property. The generic property methods route by name into the same accessors.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Represents a .MSG command.
 */
public final class AtomMsgSyntax extends AtomMTextSyntax {

    /** Variable */
    private VariableName mVariable;

    /** Message */
    private String mMessage;

    /**
     * Creates the AtomMsgSyntax instance.
     * 
     * @param parent Parent element
     * @param snippet Snippet that refers to this syntax element
     * @param variable Variable name
     * @param message Message text
     */
    public AtomMsgSyntax(ISyntaxElement parent,
                         ISourceSnippet snippet,
                         VariableName variable,
                         String message) {
        // Registered under MTextCommand.MSG with a tag built from the class name and
        // uniqueTagIdent(); the values are assigned without events.
        super(parent, snippet, MTextCommand.MSG, "AtomMsgSyntax" + uniqueTagIdent());

        mVariable = variable;
        mMessage  = message;
    }

    /**
     * Returns the M-Text line that represents this syntax element.
     * 
     * @return M-Text line for this syntax element
     */
    String generateLine() {
        // Empty elements produce no line.
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(".MSG ");
        // The variable and its trailing comma appear only when isSet accepts the variable, and the
        // message follows either way. With a variable the line reads .MSG <variable
        // text>,<message>; without one it reads .MSG <message>.
        result.append(isSet(mVariable) ? mVariable.toOriginalMTextString() + "," : "");
        result.append(mMessage);

        return result.toString();
    }

    public VariableName getVariable() {
        return mVariable;
    }

    public boolean isVariableChanged(VariableName variable) {
        // Null-aware comparison: with both null nothing changes, and otherwise equals() on the
        // stored variable decides.
        if ((mVariable == null && variable != null) ||
            (mVariable != null && !mVariable.equals(variable))) {
            return true;
        }
        return false;
    }

    public void setVariable(VariableName variable) {
        if (isVariableChanged(variable)) {
            // The field is updated before modified(), updateSnippet(true) and the event, so each
            // of them observes the new variable.
            mVariable = variable;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_VARIABLE);
        }
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isMessageChanged(String message) {
        // String.equals is case-sensitive, so changing only the letter case of the message counts
        // as a change and runs the full update path.
        if ((mMessage == null && message != null) ||
            (mMessage != null && !mMessage.equals(message))) {
            return true;
        }
        return false;
    }

    public void setMessage(String message) {
        if (isMessageChanged(message)) {
            mMessage = message;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_MESSAGE);
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    public Object getPropertyValue(final String propertyName) {

        if (PROPERTY_VARIABLE.equals(propertyName)) {
            return toObject(getVariable());
        }

        if (PROPERTY_MESSAGE.equals(propertyName)) {
            return toObject(getMessage());
        }

        return null;
    }

    public void setPropertyValue(final String propertyName, final Object value) {

        if (PROPERTY_VARIABLE.equals(propertyName)) {
            // A value of another class fails the cast with a ClassCastException, and a name
            // matching neither constant is ignored.
            setVariable((VariableName)value);
        }

        if (PROPERTY_MESSAGE.equals(propertyName)) {
            setMessage((String)value);
        }
    }

    // Property constants
    private static final String PROPERTY_VARIABLE = "variable";
    private static final String PROPERTY_MESSAGE  = "message";

    // Static property information
    private static final String[] PROPERTY_NAMES = { PROPERTY_VARIABLE,
                                                     PROPERTY_MESSAGE };

    /**
     * Two null categories, aligned by index with PROPERTY_NAMES and PROPERTY_CLASSES.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[2];

    private static final Class[] PROPERTY_CLASSES = { VariableName.class,
                                                      String.class };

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
