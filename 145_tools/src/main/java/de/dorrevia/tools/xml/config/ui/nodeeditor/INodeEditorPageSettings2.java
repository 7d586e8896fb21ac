package de.dorrevia.tools.xml.config.ui.nodeeditor;

import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;

import org.w3c.dom.Element;

/**
 * Interface to get any node declaration, element or xmlQuery.
 * 
 *
 */
public interface INodeEditorPageSettings2 {
	
	/**
	 * Not related to INodeEditorPageSettings by inheritance; one class may implement both.
	 */
	public INodeDeclaration getNodeDeclaration();
	
	public Element getElement();
	
	public IXMLSchemaQuery xmlSchemaQuery();
}
