package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element that represents the ".COP" command.
 *
 */
public final class AtomCopSyntax extends AtomMTextSyntax {

	/**
	 * The number of copies.
	 */
	private int mCopies;

	/**
	 * Creates this element with the passed values.
	 * 
	 * @param parent the parent syntax element
	 * @param snippet the source snippet to use
	 * @param copies the number of copies
	 */
	public AtomCopSyntax(ISyntaxElement parent, ISourceSnippet snippet, int copies) {
		// The tag is the class name plus uniqueTagIdent(), built per instance.
		super(parent, snippet, MTextCommand.COP, "AtomCopSyntax" + uniqueTagIdent());
		mCopies = copies;
	}

	/**
	 * Generates the line for this element. See base class for description.
	 */
	@Override
	String generateLine() {
		// An empty element produces null instead of a line.
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".COP ");
		// The count is written unchecked. For example, 3 gives ".COP 3", and 0 or negative values
		// are written as they are.
		result.append(mCopies);
		return result.toString();
	}

	/**
	 * Returns the copies number.
	 * 
	 * @return the copies number
	 */
	public int getCopies() {
		return mCopies;
	}

	/**
	 * Is the passed copies number different from the internal one?
	 * 
	 * @param copies the copies number to check
	 * @return true if the passed number differs from the internal one, else false
	 */
	public boolean isCopiesChanged(int copies) {
		if (mCopies != copies) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the passed copies number.
	 * 
	 * @param copies the new copies number
	 */
	public void setCopies(int copies) {
		// Only a real change marks the element modified, rebuilds the snippet, then fires
		// "copies".
		if (isCopiesChanged(copies)) {
			mCopies = copies;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "copies");
		}
	}

	/**
	 * Does this element represent a global element?
	 * 
	 * @return always false because COP is no global element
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
		if ("copies".equals(propertyName)) {
			return toObject(getCopies());
		}
		return null;
	}

	/**
	 * Sets a property that corresponds to the property name. See base class
	 * for description.
	 */
	@Override
	public void setPropertyValue(String propertyName, Object value) {
		// Names other than "copies" are ignored.
		if ("copies".equals(propertyName)) {
			setCopies(intValue(value));
		}
	}

	/*
	 * Property descriptors
	 */
	private static final String PROPERTY_NAMES[] = {
			"copies"
	};
	/**
	 * One null category for the single property.
	 */
	private static final String PROPERTY_CATEGORIES[] = new String[1];
	private static final Class<?> PROPERTY_CLASSES[] = {
			int.class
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
