/*
 * Models an integer error level under the OCL command and renders it as a ".OCL BAR ERRORLEVEL="
 * line inserted before the tag. setErrorLevel and setPropertyValue("errorLevel", …) share one
 * path. That path compares, stores, marks modified, regenerates the snippet and then fires an
 * "errorLevel" event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * OCL BAR ERRORLEVEL=#1=<br>
 */
public final class AtomOclBarErrorLevelSyntax extends AtomMTextSyntax {

    private int mErrorLevel;

    /**
     * The level is stored as passed; the constructor neither validates it nor fires an event.
     */
    public AtomOclBarErrorLevelSyntax(final ISyntaxElement parent, final ISourceSnippet source, final int errorLevel) {
        super(parent, source, MTextCommand.OCL, "AtomOclBarErrorLevelSyntax" + uniqueTagIdent());
        mErrorLevel = errorLevel;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    /**
     * Null when isEmpty() says so; otherwise a level of 2 produces ".OCL BAR ERRORLEVEL=2".
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".OCL BAR ERRORLEVEL=");
        result.append(mErrorLevel);
        return result.toString();
    }

    public int getErrorLevel() {
        return mErrorLevel;
    }

    /**
     * Plain int inequality: a stored 4 compared with 4 gives false, and compared with 5 gives
     * true.
     */
    public boolean isErrorLevelChanged(final int errorLevel) {
        if (mErrorLevel != errorLevel) {
            return true;
        }
        return false;
    }

    public void setErrorLevel(final int errorLevel) {
        if (isErrorLevelChanged(errorLevel)) {
            mErrorLevel = errorLevel;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "errorLevel");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    /**
     * toObject wraps the int for callers that work with Object values; unknown names give null.
     */
    public Object getPropertyValue(String propertyName) {
        if ("errorLevel".equals(propertyName)) {
            return toObject(getErrorLevel());
        }
        return null;
    }

    public void setPropertyValue(String propertyName, final Object value) {
        if ("errorLevel".equals(propertyName)) {
            setErrorLevel(intValue(value));
        }
    }

    private final static String[] PROPERTY_NAMES = new String[] {"errorLevel"};

    /**
     * One null category for the single "errorLevel" property.
     */
    private final static String[] PROPERTY_CATEGORIES = new String[1];

    private final static Class[] PROPERTY_CLASSES = new Class[] {int.class};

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
