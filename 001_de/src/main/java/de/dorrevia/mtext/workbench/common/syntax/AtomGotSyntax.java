/*
 * Represents a .GOT command followed by a label string. The label is the only property and is kept
 * in step with property editors through getPropertyValue and setPropertyValue. Changing it goes
 * through isLabelChanged, so setting the same label twice runs the update and fires the event
 * once.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomGotSyntax extends AtomMTextSyntax {
    private String mLabel;

    public AtomGotSyntax(ISyntaxElement parent,
                         ISourceSnippet snippet,
                         String label) {
        super(parent, snippet, MTextCommand.GOT, "AtomGotSyntax" + uniqueTagIdent());
        mLabel = label;
    }

    @Override
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".GOT ");
        // The label is appended directly with no formatting, so label L7 gives ".GOT L7".
        result.append(mLabel);
        return result.toString();
    }

    public String getLabel() {
        return mLabel;
    }

    public boolean isLabelChanged(String label) {
        // Null-safe string inequality: equal content reports false even for different String
        // objects, and null against non-null reports true.
        if ((mLabel == null && label != null) || (mLabel != null && !mLabel.equals(label))) {
            return true;
        }
        return false;
    }

    public void setLabel(String label) {
        if (isLabelChanged(label)) {
            mLabel = label;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "label");
        }
    }

    @Override
    boolean isGlobalValue() {
        return false;
    }

    @Override
    public Object getPropertyValue(String propertyName) {
        if ("label".equals(propertyName)) {
            return toObject(getLabel());
        }
        return null;
    }

    @Override
    public void setPropertyValue(String propertyName, Object value) {
        if ("label".equals(propertyName)) {
            // A non-String value throws ClassCastException; unknown property names fall through
            // without effect.
            setLabel((String) value);
        }
    }

    private static final String[] PROPERTY_NAMES = new String[]{"label"};
    private static final String[] PROPERTY_CATEGORIES = new String[1];
    private static final Class[] PROPERTY_CLASSES = new Class[]{String.class};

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
