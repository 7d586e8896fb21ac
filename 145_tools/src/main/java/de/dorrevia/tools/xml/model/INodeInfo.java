/*
 * Exposes one DOM node together with its declaration, GUI metadata, label, tooltip and icon.
 */
package de.dorrevia.tools.xml.model;

import org.w3c.dom.Node;

public interface INodeInfo {

	public INodeGuiInfo getGuiInfo();
	
	public INodeDeclaration getNodeDeclaration();
	
	public Node getNode();
	
	public String getLabel();
	
	public String getTooltipText();
	
	public String getIconResource();
}
