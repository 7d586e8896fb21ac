/*
 * Pairs an attribute declaration with its DOM Attr; it adds nothing to the NodeInfoImpl behavior
 * it inherits.
 */
package de.dorrevia.tools.xml.model;

import org.w3c.dom.Attr;

public class AttributeInfoImpl extends NodeInfoImpl implements IAttributeInfo
{
	public AttributeInfoImpl(IAttributeDeclaration aAttributeDeclaration, Attr aAttr)
	{
		super(aAttributeDeclaration, aAttr);
	}
}
