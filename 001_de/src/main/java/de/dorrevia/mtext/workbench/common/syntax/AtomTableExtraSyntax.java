package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * A syntax element which is parsed from a source  line starting with the
 * command ".DSC GUI JEdInf: <TX".
 * 
 * @see MTextCommand#DSC
 */
public final class AtomTableExtraSyntax extends AtomMTextSyntax {

	/**
	 * Constructs the element.
	 * @param parent the parent element
	 * @param snippet the snippet
	 */
	public AtomTableExtraSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
		// Registered under the DSC command, like AtomTableExtraEndSyntax.
		super(parent, snippet, MTextCommand.DSC, "AtomTableExtraSyntax" + uniqueTagIdent());
	}
	
	/** {@inheritDoc} */
	String generateLine() {
		if(isEmpty())
			return null;
		
		StringBuffer result = new StringBuffer();
		// This text is fixed. AtomTableExtraEndSyntax writes the same text with a slash before TX.
		result.append(".DSC GUI JEdInf: <TX");
		return result.toString();
	}

	/** {@inheritDoc} */
	boolean isGlobalValue() {
		return false;
	}
	
	/** {@inheritDoc} */
	public Object getPropertyValue(String propertyName) {
		return null;
	}

	/** {@inheritDoc} */
	public void setPropertyValue(String propertyName, Object value) {
		
	}

	/**
	 * Zero-length arrays make the property lists empty, and getPropertyValue returns null for
	 * every name.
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
