/*
 * Represents a ".PGM JAVA" line made of a class name and a parameter string. generateLine joins
 * the prefix, the class name, one space and the parameters. setClassName and setParameters each
 * compare with the current value first, and only on a change do they store it, mark the element
 * modified, refresh the snippet and fire an event with the property's name. The generic property
 * methods send "className" and "parameters" to those setters and getters.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * "Call Java program (PGM JAVA)" syntax.
 *
 */
public final class AtomPgmJavaSyntax extends AtomMTextSyntax {
    /**
     * Written directly after ".PGM JAVA ".
     */
    private String mClassName;
    /**
     * Written after a single separating space, which is always emitted.
     */
    private String mParameters;

    public AtomPgmJavaSyntax(ISyntaxElement parent, ISourceSnippet snippet, String className, String parameters) {
        super(parent, snippet, MTextCommand.PGM, "AtomPgmJavaSyntax" + uniqueTagIdent());

        mClassName = className;
        mParameters = parameters;
    }

    /**
     * Null for an empty element. With class name "a.B" and parameters "x y", the result is ".PGM
     * JAVA a.B x y".
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(".PGM JAVA ");
        result.append(mClassName);
        result.append(" ");
        result.append(mParameters);

        return result.toString();
    }

    /* -----------------------------------------------------------------------
     * Specific program methods
     * -----------------------------------------------------------------------
     */

    public String getClassName() {
        return mClassName;
    }

    /**
     * Null-aware comparison: null against null is unchanged, a null on one side only is changed,
     * and otherwise String.equals decides.
     */
    public boolean isClassNameChanged(String className) {
        if ((mClassName == null && className != null) ||
            (mClassName != null && !mClassName.equals(className))) {
            return true;
        }
        return false;
    }

    public void setClassName(String className) {
        // The field is assigned before the notifications so that updateSnippet and listeners read
        // the new class name.
        if (isClassNameChanged(className)) {
            mClassName = className;
            modified();

            updateSnippet(true);
            firePropertyChangeEvent(this, this, "className");
        }
    }

    public String getParameters() {
        return mParameters;
    }

    /**
     * The same null-aware rule, applied to the parameters.
     */
    public boolean isParametersChanged(String parameters) {
        if ((mParameters == null && parameters != null) ||
            (mParameters != null && !mParameters.equals(parameters))) {
            return true;
        }
        return false;
    }

    public void setParameters(String parameters) {
        // Same order as setClassName; an equal value fires no "parameters" event.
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
        if ("className".equals(propertyName)) {
            return toObject(getClassName());
        }
        if ("parameters".equals(propertyName)) {
            return toObject(getParameters());
        }
        return null;
    }

    /**
     * Each branch casts to String, so a non-String value throws ClassCastException; an unknown
     * name is ignored.
     */
    public void setPropertyValue(String propertyName, Object value) {
        if ("className".equals(propertyName)) {
            setClassName((String)value);
        }
        if ("parameters".equals(propertyName)) {
            setParameters((String)value);
        }
    }

    /**
     * Index-aligned with PROPERTY_CLASSES: both properties are String, and the names match the
     * fired event names.
     */
    private static final String[] PROPERTY_NAMES = {"className", "parameters"};
    /**
     * Two null category slots, one for each property name.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[2];
    private static final Class[] PROPERTY_CLASSES = {String.class, String.class};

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
