/*
 * Lists the element types of a project description, each with the type it must be nested in.
 * fromElementName matches the name case-insensitively among the children of the current type and
 * falls back to UNKNOWN; for example, PROJECTS with "Project" gives PROJECT.
 */
package de.dorrevia.mtext.docstore.provider;

public enum ElementType
{
	PROJECTDESCRIPTION(null),
	NAME(PROJECTDESCRIPTION),
	COMMENT(PROJECTDESCRIPTION),
	PROJECTS(PROJECTDESCRIPTION),
	PROJECT(PROJECTS),
	UNKNOWN(null);

	private final ElementType mParentType;
	
	private ElementType(ElementType parentType)
	{
		mParentType = parentType;
	}
	
	public static ElementType fromElementName(ElementType currentType, String name)
	{
		for (ElementType elementType : values())
		{
			if (currentType == elementType.mParentType 
					&& name.equalsIgnoreCase(elementType.name()))
			{
				return elementType;
			}			
		}
		
		return UNKNOWN;
	}
}
