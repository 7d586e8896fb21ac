/*
 * Pairs an element declaration with its DOM Element; it adds nothing to the NodeInfoImpl behavior
 * it inherits.
 */
package de.dorrevia.tools.xml.model;

import org.w3c.dom.Element;

public class ElementInfoImpl extends NodeInfoImpl implements IElementInfo
{

	public ElementInfoImpl(IElementDeclaration aElementDeclaration, Element aElement)
	{
		super(aElementDeclaration, aElement);
	}

}
