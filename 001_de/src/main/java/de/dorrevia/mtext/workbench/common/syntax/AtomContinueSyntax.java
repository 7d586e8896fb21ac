package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element that represents the ".CONTINUE" command.
 *
 */
public final class AtomContinueSyntax extends AtomMTextSyntax {

	/**
	 * Creates this element with the passed values.
	 * 
	 * @param parent the parent syntax element
	 * @param snippet the source snippet to use
	 */
	public AtomContinueSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
		// This command has no arguments, so the element holds no state of its own.
		super(parent, snippet, MTextCommand.CONTINUE, "AtomContinueSyntax" + uniqueTagIdent());
	}

	/**
	 * Generates the line for this element. See base class for description.
	 */
	@Override
	String generateLine() {
		// An empty element produces null. Otherwise the line is always exactly ".CONTINUE".
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".CONTINUE");
		return result.toString();
	}

	/**
	 * Does this element represent a global element?
	 * 
	 * @return always false because CONTINUE is no global element
	 */
	@Override
	boolean isGlobalValue() {
		return false;
	}

	/**
	 * Returns a property that corresponds to the property name. See base class
	 * for description.
	 */
	@Override
	public Object getPropertyValue(String propertyName) {
		// There are no properties, so every name yields null.
		return null;
	}

	/**
	 * Sets a property that corresponds to the property name. See base class
	 * for description.
	 */
	@Override
	public void setPropertyValue(String propertyName, Object value) {
	}

	/*
	 * Property descriptors
	 */
	private static final String PROPERTY_NAMES[] = {
	};
	/**
	 * Zero-length arrays keep names, categories and classes consistent at length zero.
	 */
	private static final String PROPERTY_CATEGORIES[] = new String[0];
	private static final Class<?> PROPERTY_CLASSES[] = {
	};

	@Override
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	@Override
	public Class<?>[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}
}
