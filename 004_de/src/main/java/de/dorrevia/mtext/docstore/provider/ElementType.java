package de.dorrevia.mtext.docstore.provider;

/**
 * Definitions of elements from .project files. 
 *
 */
public enum ElementType {
	PROJECTDESCRIPTION(null),
	NAME(PROJECTDESCRIPTION),
	COMMENT(PROJECTDESCRIPTION),
	PROJECTS(PROJECTDESCRIPTION),
	PROJECT(PROJECTS),
	/**
	 * UNKNOWN also has a null parent, so it can match at top level like PROJECTDESCRIPTION.
	 */
	UNKNOWN(null);
	
	/** Possible parent element. */
	private final ElementType mParentType;

	/**
	 * Initialize enum. 
	 * @param parentType Possible parent type
	 */
	private ElementType(ElementType parentType) {
		mParentType = parentType;
	}
	
	/**
	 * Find element type object by name.
	 * @param currentType Type of the current element
	 * @param name Name of the new element
	 * @return Element type
	 */
	public static ElementType fromElementName(ElementType currentType, String name) {
		// A name matches only if the current element is the type's declared parent. The comparison
		// ignores case. name must be non-null.
		for (ElementType elementType : values()) {
			if (currentType == elementType.mParentType && name.equalsIgnoreCase(elementType.name()))
				return elementType;
		}
		return UNKNOWN;
	}
}
