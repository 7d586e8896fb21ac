/*
 * Attribute-declaration marker; adds no members beyond the INodeDeclaration contract.
 */
package de.dorrevia.tools.xml.model;

public interface IAttributeDeclaration extends INodeDeclaration
{
}
