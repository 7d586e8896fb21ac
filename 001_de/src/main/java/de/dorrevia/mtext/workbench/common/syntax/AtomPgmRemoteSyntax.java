/*
 * Models a remote program-call command as an editable element holding a program name, a parameter
 * string and a truncate flag, and generateLine writes them back as a source line. Each setter
 * first checks that the value really changed. Only then does it store the value, call modified(),
 * call updateSnippet(true) and fire a property change named after the field. getPropertyValue and
 * setPropertyValue expose the same three fields by name, matching the parallel PROPERTY_NAMES and
 * PROPERTY_CLASSES arrays, so a generic property editor can drive the setters.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for remote Pgm (.PGM /S)
 */
public final class AtomPgmRemoteSyntax extends AtomMTextSyntax {

    private String mProgram;
    private String mParameters;
    private boolean mTruncateVariables;

    public AtomPgmRemoteSyntax(ISyntaxElement parent, ISourceSnippet snippet, String program, String parameters, boolean truncateVariables) {
        super(parent, snippet, MTextCommand.PGM, "AtomPgmRemoteSyntax" + uniqueTagIdent());
        mProgram = program;
        mParameters = parameters;
        mTruncateVariables = truncateVariables;
    }

    /**
     * Returns null when isEmpty() reports true; otherwise the parts are written in a fixed order:
     * prefix with the /S switch, the optional truncate switch with its own trailing space, the
     * program, one space, then the parameters. For program "CALC", parameters "A B" and truncate
     * on, the result is ".PGM /S /TRUNCATE_VARIABLES CALC A B"; with truncate off it is ".PGM /S
     * CALC A B".
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".PGM /S ");
        result.append(mTruncateVariables ? "/TRUNCATE_VARIABLES " : "");
        result.append(mProgram);
        result.append(" ");
        result.append(mParameters);
        return result.toString();
    }

    public String getProgram() {
        return mProgram;
    }

    public boolean isProgramChanged(String program) {
        // Null-aware inequality: true when exactly one side is null, or both are non-null and
        // differ by equals. Two nulls count as unchanged, so setProgram(null) on a null program
        // does nothing.
        if (mProgram == null && program != null || mProgram != null && !mProgram.equals(program)) {
            return true;
        }
        return false;
    }

    public void setProgram(String program) {
        // The guard keeps a repeated value from marking the element modified, rewriting its
        // snippet or firing a property event.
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

    public boolean isTruncateVariables() {
        return mTruncateVariables;
    }

    public boolean isTruncateVariablesChanged(boolean truncateVariables) {
        // XOR is true exactly when the two flags differ: true^false gives true, true^true gives
        // false.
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
     * Dispatches on the property name and passes the value through toObject; any name outside
     * PROPERTY_NAMES yields null.
     */
    public Object getPropertyValue(String propertyName) {
        if ("program".equals(propertyName)) {
            return toObject(getProgram());
        } else if ("parameters".equals(propertyName)) {
            return toObject(getParameters());
        } else if ("truncateVariables".equals(propertyName)) {
            return toObject(isTruncateVariables());
        } else {
            return null;
        }
    }

    /**
     * The names are distinct, so at most one setter runs and an unknown name is ignored. A
     * non-String value for program or parameters fails at the cast with ClassCastException.
     */
    public void setPropertyValue(String propertyName, Object value) {
        if ("program".equals(propertyName)) {
            setProgram((String) value);
        }
        if ("parameters".equals(propertyName)) {
            setParameters((String) value);
        }
        if ("truncateVariables".equals(propertyName)) {
            setTruncateVariables(booleanValue(value));
        }
    }

    /**
     * Entry i of PROPERTY_NAMES, PROPERTY_CATEGORIES and PROPERTY_CLASSES describes the same
     * property, so a new property needs all three arrays and both property methods extended. The
     * categories array holds three null entries.
     */
    private static final String[] PROPERTY_NAMES = {"program", "parameters", "truncateVariables"};
    private static final String[] PROPERTY_CATEGORIES = new String[3];
    private static final Class[] PROPERTY_CLASSES = {String.class, String.class, boolean.class};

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
