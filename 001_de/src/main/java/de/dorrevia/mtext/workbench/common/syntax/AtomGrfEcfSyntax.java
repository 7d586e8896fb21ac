/*
 * Represents the fixed ".GRF .ECF" line, a command with no properties. generateLine returns that
 * text unless isEmpty() is true, the property accessors return null or do nothing, and all three
 * property arrays are empty.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomGrfEcfSyntax extends AbstractGrfSyntax {
	public AtomGrfEcfSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
		super(parent, snippet, MGrafCommand.ECF, "AtomGrfEcfSyntax"
				+ uniqueTagIdent());
		// Placed at the snippet bottom with the largest possible int sort order, so no other
		// element can carry a higher sort value than this one.
		setInsertAt(InsertionPoint.SNIPPET_BOTTOM);
		setSortOrder(Integer.MAX_VALUE);
	}

	String generateLine() {
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".GRF .ECF");
		return result.toString();
	}

	boolean isGlobalValue() {
		return false;
	}

	public Object getPropertyValue(String propertyName) {
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
	}

	private static final String[] PROPERTY_NAMES = {};

	private static final String[] PROPERTY_CATEGORIES = {};
	private static final Class[] PROPERTY_CLASSES = {};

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
