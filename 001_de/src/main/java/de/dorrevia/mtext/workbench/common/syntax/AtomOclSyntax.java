/*
 * Represents one ".OCL" command line as an editable syntax element that holds a free-form
 * parameter string. generateLine builds the line text from that string. setParameters stores a new
 * value only when it differs from the current one, and then calls modified, updateSnippet and the
 * change event. The generic property methods send the name "parameters" to the same getter and
 * setter, so a property editor and direct callers update the element the same way.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * "On Change Line (OCL)" command syntax.
 *
 */
public final class AtomOclSyntax extends AtomMTextSyntax {
    /**
     * Raw text appended after ".OCL " with no escaping; may be null.
     */
    private String mParameters;

    public AtomOclSyntax(ISyntaxElement parent, ISourceSnippet snippet, String parameters) {
        super(parent, snippet, MTextCommand.OCL, "AtomOclSyntax" + uniqueTagIdent());

        mParameters = parameters;
    }

    /**
     * An empty element produces no line (null); otherwise parameters "A B" yield ".OCL A B".
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(".OCL ");
        result.append(mParameters);

        return result.toString();
    }

    /* -----------------------------------------------------------------------
     * Specific on-change line methods
     * -----------------------------------------------------------------------
     */

    public String getParameters() {
        return mParameters;
    }

    /**
     * Null-aware inequality: null against null counts as unchanged, null against "A" or "A"
     * against null counts as changed, and two non-null values are compared with String.equals.
     */
    public boolean isParametersChanged(String parameters) {
        if ((mParameters == null && parameters != null) ||
            (mParameters != null && !mParameters.equals(parameters))) {
            return true;
        }
        return false;
    }

    public void setParameters(String parameters) {
        // The field is assigned before modified, updateSnippet and the event, so anything they
        // read from this element sees the new value; an equal value returns at once and fires no
        // event.
        if (isParametersChanged(parameters)) {
            mParameters = parameters;
            modified();

            updateSnippet(true);
            firePropertyChangeEvent(this, this, "parameters");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    /* -----------------------------------------------------------------------
     * Property accessor methods
     * -----------------------------------------------------------------------
     */

    public Object getPropertyValue(String propertyName) {
        if ("parameters".equals(propertyName)) {
            return toObject(getParameters());
        }
        return null;
    }

    public void setPropertyValue(String propertyName, Object value) {
        if ("parameters".equals(propertyName)) {
            // The value must be a String or null, or the cast throws ClassCastException.
            setParameters((String)value);
        }
    }

    /**
     * The three property arrays are index-aligned, so entry i of each describes the same property,
     * and the name must match the event name fired by setParameters.
     */
    private static final String[] PROPERTY_NAMES = {"parameters"};
    /**
     * One null category slot, matching the single property name.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[1];
    private static final Class[] PROPERTY_CLASSES = {String.class};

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
