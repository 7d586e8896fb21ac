/*
 * Element GUI info marker; adds no members beyond the INodeGuiInfo contract.
 */
package de.dorrevia.tools.xml.model;

public interface IElementGuiInfo extends INodeGuiInfo
{
}
