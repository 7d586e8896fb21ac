/*
 * Walks a DOM document through the base XMLVisitor and builds a SourceModel whose nodes mirror its
 * elements and attributes, with names prefixed by VisitorNamespaceSupport. Elements with the same
 * prefixed name under the same model parent merge into one node, so the model describes each
 * structure once rather than once per instance. mCurrentParent marks where new nodes go and is
 * restored after each element has been visited.
 */
package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModel;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNodeType;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLTemplateXMLVisitor extends XMLVisitor
{

	private String mDefaultNamespace;
	private Map<String, String> mNamespaces = new HashMap<>();
	private final SourceModel mSourceModel = new SourceModel();
	private final VisitorNamespaceSupport mNamespaceSupport = new VisitorNamespaceSupport(mSourceModel);

	private SourceModelNode mCurrentParent;

	/**
	 * Returns the node that stands for the name from now on: the given node if it is new,
	 * otherwise the child already holding that name.
	 */
	private SourceModelNode addNewNode(SourceModelNode xmlTemplateNode)
	{
		if (mSourceModel.getRoot() == null)
		{
			mSourceModel.setRoot(xmlTemplateNode);
		}
		else
		{
			String name = xmlTemplateNode.getName();

			SourceModelNode child = mCurrentParent.getChild(name);
			if (child != null)
			{
				// element was added before
				if (xmlTemplateNode.isMultiple() && !child.isMultiple())
				{
					// if this is the first, that the element occurs multiple times,
					// set multiple flag on the model...
					child.setMultiple(true);
				}

				return child;
			}
			else
			{
				// element added for first time
				mCurrentParent.appendChild(xmlTemplateNode);
			}
		}

		return xmlTemplateNode;
	}

	@Override
	public void visitAttribute(Attr attr)
	{
		String name = attr.getName();
		String namespaceURI = attr.getNamespaceURI();

		String nodePrefix = DOMUtils.getNodePrefix(attr);

		// Namespace declarations, xml-prefixed attributes and attributes in the system namespace
		// produce no nodes.
		if ("xmlns".equals(nodePrefix) || "xmlns".equals(name))
			return;
		else if ("xml".equals(nodePrefix))
		{
			// ignore
			return;
		}
		
		if(VisitorNamespaceSupport.isSystemNamespace(namespaceURI))
		{
			// ignore attributes in the system namespace
			return;
		}

		name = extractNamespace(attr);

		SourceModelNode xmlTemplateNode = new SourceModelNode(name, false, SourceModelNodeType.ATTRIBUTE,
				namespaceURI);
		// The attribute goes under mCurrentParent, the node that visitElement set before calling
		// the base visitor.
		addNewNode(xmlTemplateNode);

		super.visitAttribute(attr);
	}

	private String extractNamespace(Node node)
	{
		return mNamespaceSupport.extractNamespace(node.getPrefix(), node.getNamespaceURI(), node.getLocalName());
	}

	@Override
	public void visitElement(Element element)
	{
		SourceModelNode previousCurrentParent = mCurrentParent;

		String name = extractNamespace(element);
		String nodeName = element.getNodeName();
		String namespaceURI = element.getNamespaceURI();
		boolean multiple = false;

		// Only following siblings are compared, by raw node name: in <a><b/><b/></a> the first b
		// is marked multiple, and the second finds no later match but merges into the node that is
		// already multiple.
		for (Node siblingNode = element.getNextSibling(); siblingNode != null; siblingNode = siblingNode
				.getNextSibling())
		{
			if (siblingNode instanceof Element)
			{
				Element siblingElement = (Element) siblingNode;

				if (siblingElement.getNodeName().equals(nodeName))
				{
					multiple = true;
				}
			}
		}

		SourceModelNode xmlTemplateNode = new SourceModelNode(name, multiple, SourceModelNodeType.ELEMENT,
				namespaceURI);
		// Children go under the merged node, so content from every instance of an element collects
		// in one place.
		mCurrentParent = addNewNode(xmlTemplateNode);

		super.visitElement(element);

		// Restored so the next sibling element is added to the same parent.
		mCurrentParent = previousCurrentParent;
	}

	public SourceModel getSourceModel()
	{
		return mSourceModel;
	}

	public String getDefaultNamespace()
	{
		return mDefaultNamespace;
	}

	public Map<String, String> getNamespaces()
	{
		return mNamespaces;
	}
}
