/*
 * Represents a ".PGM /H" line built from a program name, an optional parameter string and a flag
 * that adds "/TRUNCATE_VARIABLES". generateLine writes these in a fixed order: prefix, optional
 * flag, program, then parameters through ifSet. Each of the three setters checks for a change
 * before it stores the value, marks the element modified, refreshes the snippet and fires an event
 * named after the property. The generic property methods send each of the three names to its
 * matching getter and setter.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * "Call host program (PGM /H)" syntax.
 *
 */
public final class AtomPgmHostSyntax extends AtomMTextSyntax {
    /**
     * Appended as is, directly after the prefix and any flag.
     */
    private String mProgram;
    /**
     * Rendered through ifSet with a leading space.
     */
    private String mParameters;
    /**
     * When true, "/TRUNCATE_VARIABLES " is placed between the prefix and the program.
     */
    private boolean mTruncateVariables;

    public AtomPgmHostSyntax(ISyntaxElement parent, ISourceSnippet snippet,
                             String program, String parameters, boolean truncateVariables) {
        super(parent, snippet, MTextCommand.PGM, "AtomPgmHostSyntax" + uniqueTagIdent());

        mProgram = program;
        mParameters = parameters;
        mTruncateVariables = truncateVariables;
    }

    /**
     * Null for an empty element. With the flag set and program "P", the text begins ".PGM /H
     * /TRUNCATE_VARIABLES P"; without the flag it begins ".PGM /H P", and the ifSet result follows
     * either way.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(".PGM /H ");
        // The flag text carries its own trailing space, so no double space appears when it is
        // absent.
        result.append(mTruncateVariables ? "/TRUNCATE_VARIABLES " : "");
        result.append(mProgram);
        result.append(ifSet(mParameters, " "));

        return result.toString();
    }

    /* -----------------------------------------------------------------------
     * Specific program methods
     * -----------------------------------------------------------------------
     */

    public String getProgram() {
        return mProgram;
    }

    /**
     * Null-aware: two nulls are equal, one null against a value counts as changed, and otherwise
     * String.equals decides.
     */
    public boolean isProgramChanged(String program) {
        if ((mProgram == null && program != null) ||
            (mProgram != null && !mProgram.equals(program))) {
            return true;
        }
        return false;
    }

    public void setProgram(String program) {
        if (isProgramChanged(program)) {
            mProgram = program;
            modified();

            updateSnippet(true);
            firePropertyChangeEvent(this, this, "program");
        }
    }

    public String getParameters() {
        return mParameters;
    }

    /**
     * Same null-aware rule as isProgramChanged, applied to the parameter string.
     */
    public boolean isParametersChanged(String parameters) {
        if ((mParameters == null && parameters != null) ||
            (mParameters != null && !mParameters.equals(parameters))) {
            return true;
        }
        return false;
    }

    public void setParameters(String parameters) {
        if (isParametersChanged(parameters)) {
            mParameters = parameters;
            modified();

            updateSnippet(true);
            firePropertyChangeEvent(this, this, "parameters");
        }
    }

    public boolean isTruncateVariables() {
        return mTruncateVariables;
    }

    public boolean isTruncateVariablesChanged(boolean truncateVariables) {
        // XOR is true exactly when the two flags differ: true^false is true, and true^true is
        // false.
        return (mTruncateVariables ^ truncateVariables);
    }

    public void setTruncateVariables(boolean truncateVariables) {
        // Store the flag before modified, updateSnippet and the "truncateVariables" event, as the
        // other setters do.
        if (isTruncateVariablesChanged(truncateVariables)) {
            mTruncateVariables = truncateVariables;
            modified();

            updateSnippet(true);
            firePropertyChangeEvent(this, this, "truncateVariables");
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
        if ("program".equals(propertyName)) {
            return toObject(getProgram());
        }
        if ("parameters".equals(propertyName)) {
            return toObject(getParameters());
        }
        if ("truncateVariables".equals(propertyName)) {
            return toObject(isTruncateVariables());
        }
        return null;
    }

    /**
     * Independent ifs; since the names are distinct, one call runs at most one setter.
     */
    public void setPropertyValue(String propertyName, Object value) {
        if ("program".equals(propertyName)) {
            setProgram((String)value);
        }
        if ("parameters".equals(propertyName)) {
            setParameters((String)value);
        }
        if ("truncateVariables".equals(propertyName)) {
            // booleanValue converts the editor's object to a primitive before the XOR check.
            setTruncateVariables(booleanValue(value));
        }
    }

    /**
     * Index-aligned with the class array: the two Strings come first, then boolean.class; each
     * name equals the event name its setter fires.
     */
    private static final String[] PROPERTY_NAMES =
        {"program", "parameters", "truncateVariables"};
    /**
     * Three null category slots, one for each property name.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[3];
    private static final Class[] PROPERTY_CLASSES =
        {String.class, String.class, boolean.class};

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
