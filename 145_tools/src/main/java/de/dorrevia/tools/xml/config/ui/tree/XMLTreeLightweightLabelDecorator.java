/*
 * Adds overlay icons to XML tree items: a green plus at the bottom right when the schema's content
 * model allows adding a child element, and a reference marker at the bottom left for
 * RefNodeTreeViewerItem entries. The add-child check first asks about the node resolved as the
 * shown parent and, if that offers nothing, about the node itself restricted to its own
 * declaration. The decorator keeps no state and ignores listeners.
 */
package de.dorrevia.tools.xml.config.ui.tree;

import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQueryAction;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Decorator to decorate the icons of XMLFilteredTree.
 */
public class XMLTreeLightweightLabelDecorator implements ILightweightLabelDecorator {

	/**
	 * Overlay shown when child elements can be added.
	 */
	protected static final ImageDescriptor GREEN_PLUS_IMAGE =
		XMLConfigUIPlugin.getImageDescriptor("icons/green_plus_overlay.gif");
	

	/**
	 * Overlay shown for referenced nodes.
	 */
	protected static final ImageDescriptor REFERENCE_INDICATOR_IMAGE =
		XMLConfigUIPlugin.getImageDescriptor("icons/ref.gif");
	
	/**
	 * Objects that are neither nodes nor items get no decoration; an item's node is then cast to
	 * an element.
	 */
	public void decorate(Object object, IDecoration decoration) {
		Node node;
		if (object instanceof Node)
			node = (Node) object;
		else if (object instanceof TreeViewerItem)
			node = ((TreeViewerItem) object).getNode();
		else
			return;
		final Element element = (Element) node;
		IXMLSchemaQuery xmlSchemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(element);
		// A missing or disposed schema query leaves the item undecorated, including the reference
		// overlay.
		if (xmlSchemaQuery == null || xmlSchemaQuery.isDisposed()) return;

		final ModelQuery modelQuery = xmlSchemaQuery.getModelQuery();
		final int revalidate = 2;
		final int includeOptional = 2;
		boolean availableAddChild;
		// Child actions are computed for the node shown as the parent, the same node the content
		// provider reads children from.
		Node actionNode = XMLSchemaQueryUtil.resolveShowAsParentElement(node);
		try {
			final List<ModelQueryAction> actions = ContentModelUtils.contributeAddChildActions(modelQuery, actionNode,
					revalidate, includeOptional, null);
			availableAddChild = actions != null && !actions.isEmpty();
		} catch (NullPointerException exc) {
			availableAddChild = false;
		}
		// Reference comparison: the retry happens only when the shown parent is a different node
		// and offered nothing, and it passes the node's own declaration as the only candidate.
		if(!availableAddChild && actionNode != node) {
			INodeDeclaration nodeDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(node);
			try {
				final List<ModelQueryAction> actions = ContentModelUtils.contributeAddChildActions(
						modelQuery, node, revalidate, includeOptional,
						new INodeDeclaration[] {nodeDeclaration });
				availableAddChild = actions != null && !actions.isEmpty();
			} catch (NullPointerException exc) {
				availableAddChild = false;
			}
		}
		if (availableAddChild)
			decoration.addOverlay(GREEN_PLUS_IMAGE, IDecoration.BOTTOM_RIGHT);
		// The reference marker does not depend on the add-child check, so a reference item can
		// carry both overlays.
		if(object instanceof RefNodeTreeViewerItem) {
			decoration.addOverlay(REFERENCE_INDICATOR_IMAGE, IDecoration.BOTTOM_LEFT);
		}
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	}

	/**
	 * Returning false means no property change calls for redecorating an item.
	 */
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}
} // class XMLTreeLightweightLabelDecorator
