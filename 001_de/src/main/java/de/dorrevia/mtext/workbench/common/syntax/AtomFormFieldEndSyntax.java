/*
 * Models the closing ".FORMFIELD END" line of a form field block as a syntax element with no
 * editable properties. The constructor registers it under the FORMFIELD command with a tag made
 * distinct by uniqueTagIdent() and gives it sort order 1. generateLine emits the fixed text unless
 * the element is empty, and the property accessors expose nothing.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element representing the .FORMFIELD END line.
 */
public final class AtomFormFieldEndSyntax extends AtomMTextSyntax {

    public AtomFormFieldEndSyntax(final ISyntaxElement parent, final ISourceSnippet snippet) {
	super(parent, snippet, MTextCommand.FORMFIELD, "AtomFormFieldEndSyntax" + uniqueTagIdent());
	setSortOrder(1);
    }

    @Override
    String generateLine() {
	// An empty element produces no line at all (null), not an empty string.
	if (isEmpty()) {
	    return null;
	}

	StringBuffer result = new StringBuffer();
	result.append(".FORMFIELD END");
	return result.toString();
    }

    @Override
    boolean isGlobalValue() {
	return false;
    }

    @Override
    public Object getPropertyValue(final String name) {
	return null;
    }

    @Override
    public void setPropertyValue(final String name, final Object value) {
    }

    /**
     * These zero-length arrays tell callers of the property getters that this element has no
     * properties; one shared instance serves every object.
     */
    private static final String[] PROPERTY_NAMES = new String[0];

    private static final String[] PROPERTY_CATEGORIES = new String[0];

    private static final Class[] PROPERTY_CLASSES = new Class[0];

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
