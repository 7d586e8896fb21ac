package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * A syntax element which is parsed from a source  line starting with the
 * command ".CELL END".
 * 
 * @see MTextCommand#CELL
 */
public final class AtomTableCellEndSyntax extends AtomMTextSyntax {

	/**
	 * Constructs the element.
	 * @param parent the parent element
	 * @param snippet the snippet
	 */
	public AtomTableCellEndSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
		super(parent, snippet, MTextCommand.CELL, "AtomTableCellEndSyntax" + uniqueTagIdent());
	}
	
	/** {@inheritDoc} */
	String generateLine() {
		// The line is fixed text; this element has no properties that could change it.
		if(isEmpty())
			return null;
		
		StringBuffer result = new StringBuffer();
		result.append(".CELL END");
		return result.toString();
	}

	/** {@inheritDoc} */
	boolean isGlobalValue() {
		return false;
	}
	
	/** {@inheritDoc} */
	public Object getPropertyValue(String propertyName) {
		// There are no properties, so every name yields null.
		return null;
	}

	/** {@inheritDoc} */
	public void setPropertyValue(String propertyName, Object value) {
		
	}

	/**
	 * Zero-length arrays make the property lists of this element empty rather than null.
	 */
	private static final String[] PROPERTY_NAMES = new String[0];
	private static final String[] PROPERTY_CATEGORIES = new String[0];
	private static final Class[] PROPERTY_CLASSES = new Class[0];
	
	/** {@inheritDoc} */
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	/** {@inheritDoc} */
	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	/** {@inheritDoc} */
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}

}
