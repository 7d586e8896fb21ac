/*
 * Supplies the outline tree's label text and icon for DOM nodes. Element and attribute nodes take
 * both from the schema query that XMLSchemaQueryUtil finds for the node. Other nodes show their
 * DOM node name, with a "DOCTYPE:" prefix for the document type node. When the schema query gives
 * no icon, the inherited adapter's image is used.
 */
package de.dorrevia.tools.xml.config.ui.tree.contentoutline;

import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import org.eclipse.swt.graphics.Image;
import org.eclipse.wst.sse.ui.internal.contentoutline.IJFaceNodeAdapter;
import org.eclipse.wst.xml.ui.internal.contentoutline.JFaceNodeAdapter;
import org.eclipse.wst.xml.ui.internal.contentoutline.JFaceNodeAdapterFactory;
import org.w3c.dom.Node;

public class XMLEditorJFaceNodeAdapter extends JFaceNodeAdapter implements IJFaceNodeAdapter {
	public XMLEditorJFaceNodeAdapter(JFaceNodeAdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	@Override
	public String getLabelText(Object node) {
		return getNodeName(node);
	}
	
	/**
	 * Returns an empty string for objects that are not DOM nodes.
	 */
	private String getNodeName(Object object) {
		StringBuffer nodeName = new StringBuffer();
		if (object instanceof Node) {
			Node node = (Node)object;
			String locNodeName = node.getNodeName();
			short nodeType = node.getNodeType();
			switch(nodeType) {
				case Node.ELEMENT_NODE:
				case Node.ATTRIBUTE_NODE: {
					IXMLSchemaQuery schemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(node);
					String nodeLabel = schemaQuery.getNodeLabel(node);
					nodeName.append(nodeLabel);
					break;
				}
				// Covers text, comment, document, doctype and every other non-element node type:
				// for example, a doctype node named "html" is labelled "DOCTYPE:html".
				default: {
					nodeName.append(locNodeName);
					if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
						nodeName.insert(0, "DOCTYPE:");
					}
				}
			}
		}
		return nodeName.toString();
	}
	
	@Override
	public Image getLabelImage(Object object) {
		if (object instanceof Node) {
			Node node = (Node)object;
			IXMLSchemaQuery schemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(node);
			Image image = schemaQuery.getNodeIcon(node);
			if (image != null) {
				return image;
			}
		}
		return super.getLabelImage(object);
	}
}
