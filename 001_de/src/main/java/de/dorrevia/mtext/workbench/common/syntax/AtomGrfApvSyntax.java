/*
 * Holds one boolean border flag for the .GRF .APV graphics setting and renders it as a line, with
 * an empty argument when the flag is set and OFF when it is cleared. It extends
 * AbstractGrfGlobalSettingSyntax, reports itself as a global value and asks to be inserted at the
 * top of the snippet.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomGrfApvSyntax extends AbstractGrfGlobalSettingSyntax {
    private boolean mBorder;

    public AtomGrfApvSyntax(ISyntaxElement parent,
                            ISourceSnippet snippet,
                            boolean border) {
        // The tag is the bare class name with no uniqueTagIdent() suffix, unlike the other atoms
        // shown here.
        super(parent, snippet, MGrafCommand.APV, "AtomGrfApvSyntax");
        mBorder = border;
        setInsertAt(InsertionPoint.SNIPPET_TOP);
    }

    @Override
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".GRF .APV ");
        // true yields ".GRF .APV " with a trailing space and no argument; false yields ".GRF .APV
        // OFF".
        result.append(mBorder ? "" : "OFF");
        return result.toString();
    }

    public boolean isBorder() {
        return mBorder;
    }

    public boolean isBorderChanged(boolean border) {
        // Exclusive-or is true only when the flags differ: true^false and false^true give true,
        // while true^true and false^false give false.
        return mBorder ^ border;
    }

    public void setBorder(boolean border) {
        if (isBorderChanged(border)) {
            mBorder = border;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "border");
        }
    }

    @Override
    boolean isGlobalValue() {
        return true;
    }

    @Override
    public Object getPropertyValue(String propertyName) {
        if ("border".equals(propertyName)) {
            return toObject(isBorder());
        }
        return null;
    }

    @Override
    public void setPropertyValue(String propertyName, Object value) {
        if ("border".equals(propertyName)) {
            // booleanValue converts the incoming Object to a boolean before the change test runs.
            setBorder(booleanValue(value));
        }
    }

    private static final String[] PROPERTY_NAMES = new String[]{"border"};
    private static final String[] PROPERTY_CATEGORIES = new String[1];
    private static final Class[] PROPERTY_CLASSES = new Class[]{boolean.class};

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
