package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * A syntax element which is parsed from a source  line starting with the
 * command ".TABLE END".
 * 
 * @see MTextCommand#TABLE
 */
public final class AtomTableEndSyntax extends AtomMTextSyntax {

	/**
	 * Constructs the element.
	 * @param parent the parent element
	 * @param snippet the snippet
	 */
	public AtomTableEndSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
		// Uses the TABLE command, the same one as the opening table element.
		super(parent, snippet, MTextCommand.TABLE, "AtomTableEndSyntax" + uniqueTagIdent());
	}
	
	/** {@inheritDoc} */
	String generateLine() {
		if(isEmpty())
			return null;
		
		StringBuffer result = new StringBuffer();
		// The line is fixed text; this element has no properties that could change it.
		result.append(".TABLE END");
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
