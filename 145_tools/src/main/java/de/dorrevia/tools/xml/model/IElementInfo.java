/*
 * Element info marker; adds no members beyond the INodeInfo contract.
 */
package de.dorrevia.tools.xml.model;

public interface IElementInfo extends INodeInfo
{
}
