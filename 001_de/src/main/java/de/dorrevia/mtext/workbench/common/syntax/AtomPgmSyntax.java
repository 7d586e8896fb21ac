/*
 * Models a local program-call command with a program name, a parameter string and two flags,
 * turning them into a ".PGM" source line in generateLine. Each setter compares the new value with
 * the current one and, only on a change, stores it, calls modified(), updates the snippet and
 * fires an event named after the property. The name-based getPropertyValue and setPropertyValue
 * mirror the four entries of the parallel property arrays, so editors can read and write the
 * fields without knowing the class.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for Pgm
 */
public final class AtomPgmSyntax extends AtomMTextSyntax {

    private String mProgram;
    private String mParameters;
    private boolean mDefaultArguments;
    private boolean mTruncateVariables;

    public AtomPgmSyntax(ISyntaxElement parent, ISourceSnippet snippet, String program, String parameters, boolean defaultArguments, boolean truncateVariables) {
        super(parent, snippet, MTextCommand.PGM, "AtomPgmSyntax" + uniqueTagIdent());
        mProgram = program;
        mParameters = parameters;
        mDefaultArguments = defaultArguments;
        mTruncateVariables = truncateVariables;
    }

    /**
     * Returns null when isEmpty() reports true. Otherwise the switches come in a fixed order, /C
     * before /TRUNCATE_VARIABLES, each followed by a space only when present, then the program.
     * For program "CALC" with both flags on, the line starts ".PGM /C /TRUNCATE_VARIABLES CALC";
     * with both off it starts ".PGM CALC". Whatever ifSet returns for the parameters and the
     * separator " " is appended last.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".PGM ");
        result.append(mDefaultArguments ? "/C ": "");
        result.append(mTruncateVariables ? "/TRUNCATE_VARIABLES " : "");
        result.append(mProgram);
        result.append(ifSet(mParameters, " "));
        return result.toString();
    }

    public String getProgram() {
        return mProgram;
    }

    public boolean isProgramChanged(String program) {
        // True when exactly one side is null or both differ by equals; null against null counts as
        // unchanged.
        if (mProgram == null && program != null || mProgram != null && !mProgram.equals(program)) {
            return true;
        }
        return false;
    }

    public void setProgram(String program) {
        // Skipping unchanged values avoids a needless modified() call, snippet rewrite and change
        // event.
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

    public boolean isParametersChanged(String parameters) {
        if (mParameters == null && parameters != null || mParameters != null && !mParameters.equals(parameters)) {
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

    public boolean isDefaultArguments() {
        return mDefaultArguments;
    }

    public boolean isDefaultArgumentsChanged(boolean defaultArguments) {
        // XOR of the flags: true only when they differ, so setting the current value is a no-op.
        return mDefaultArguments ^ defaultArguments;
    }

    /**
     * Same guarded sequence as the other setters. The event name "defaultArguments" matches the
     * entry in PROPERTY_NAMES that getPropertyValue accepts.
     */
    public void setDefaultArguments(boolean defaultArguments) {
        if (isDefaultArgumentsChanged(defaultArguments)) {
            mDefaultArguments = defaultArguments;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "defaultArguments");
        }
    }

    public boolean isTruncateVariables() {
        return mTruncateVariables;
    }

    public boolean isTruncateVariablesChanged(boolean truncateVariables) {
        return mTruncateVariables ^ truncateVariables;
    }

    public void setTruncateVariables(boolean truncateVariables) {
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

    /**
     * Each recognised name returns its field through toObject; any other name gives null.
     */
    public Object getPropertyValue(String propertyName) {
        if ("program".equals(propertyName)) {
            return toObject(getProgram());
        } else if ("parameters".equals(propertyName)) {
            return toObject(getParameters());
        } else if ("defaultArguments".equals(propertyName)) {
            return toObject(isDefaultArguments());
        } else if ("truncateVariables".equals(propertyName)) {
            return toObject(isTruncateVariables());
        } else {
            return null;
        }
    }

    /**
     * Independent if blocks, but since the names differ at most one setter runs. String properties
     * are cast directly and fail with ClassCastException on other types; boolean ones go through
     * booleanValue.
     */
    public void setPropertyValue(String propertyName, Object value) {
        if ("program".equals(propertyName)) {
            setProgram((String) value);
        }
        if ("parameters".equals(propertyName)) {
            setParameters((String) value);
        }
        if ("defaultArguments".equals(propertyName)) {
            setDefaultArguments(booleanValue(value));
        }
        if ("truncateVariables".equals(propertyName)) {
            setTruncateVariables(booleanValue(value));
        }
    }

    /**
     * The three arrays are index-aligned with four entries each, and the categories are all null.
     * Adding a property means extending every array, both property methods, and generateLine if it
     * should be written.
     */
    private static final String[] PROPERTY_NAMES = {"program", "parameters", "defaultArguments", "truncateVariables"};
    private static final String[] PROPERTY_CATEGORIES = new String[4];
    private static final Class[] PROPERTY_CLASSES = {String.class, String.class, boolean.class, boolean.class};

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
