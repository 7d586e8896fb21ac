/*
 * Element declaration contract, adding access to the underlying XSD element declaration.
 */
package de.dorrevia.tools.xml.model;

import org.eclipse.xsd.XSDElementDeclaration;

public interface IElementDeclaration extends INodeDeclaration
{
	public XSDElementDeclaration getXSDElementDeclaration();
}
