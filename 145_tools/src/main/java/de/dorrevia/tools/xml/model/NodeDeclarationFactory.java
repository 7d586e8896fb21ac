/*
 * Builds INodeDeclaration objects from WST content-model nodes. For an element or attribute it
 * resolves the underlying XSD declaration, looks in its annotation for a gui-info element and
 * wraps that in a GuiInfoDOMAdapter, or falls back to a default adapter. It then creates the
 * matching declaration implementation and links the adapter back to it. The text resolver and
 * schema query given at construction are handed to every adapter and declaration this factory
 * creates.
 */
package de.dorrevia.tools.xml.model;

import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQuery;
import de.dorrevia.tools.xml.text.TextResolverManager;

import org.eclipse.emf.common.util.EList;
import org.eclipse.wst.xml.core.internal.contentmodel.CMAttributeDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDElementDeclaration;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeDeclarationFactory {

	private final TextResolverManager mTextResolverManager;

	private final XMLSchemaQuery mXMLSchemaQuery;

	public NodeDeclarationFactory(TextResolverManager aTextResolverManager, XMLSchemaQuery aXMLSchemaQuery) {
		mTextResolverManager = aTextResolverManager;
		mXMLSchemaQuery = aXMLSchemaQuery;
	}

	/**
	 * Only attribute and element declarations are handled; any other CMNode type falls through the
	 * switch and yields null, the same as null input.
	 */
	public INodeDeclaration createNodeDeclaration(CMNode aCmNode) {
		if (aCmNode == null) {
			return null;
		}
		INodeDeclaration result = null;
		switch (aCmNode.getNodeType()) {
			case CMNode.ATTRIBUTE_DECLARATION : {
				CMAttributeDeclaration attributeDeclaration = (CMAttributeDeclaration)aCmNode;
				result = createAttributeDeclaration(attributeDeclaration);
				break;
			}

			case CMNode.ELEMENT_DECLARATION : {
				CMElementDeclaration elementDeclaration = (CMElementDeclaration)aCmNode;
				result = createElementDeclaration(elementDeclaration);
				break;
			}
		}
		return result;
	}

	/**
	 * Only the first appinfo entry of the annotation is searched. Its children are scanned in
	 * document order, non-element nodes are skipped, and the first element whose local name is
	 * gui-info is returned; its namespace is not checked. Returns null when there is no appinfo or
	 * no match.
	 */
	protected Element resolveGuiElement(XSDAnnotation aXsdAnnotation) {
		EList<Element> applicationInformationElementList = aXsdAnnotation.getApplicationInformation();
		if (applicationInformationElementList.size() == 0) {
			return null;
		}
		Element applicationInformationElement = applicationInformationElementList.get(0);
		for(Node node = applicationInformationElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getLocalName();
				if ("gui-info".equals(nodeName)) {
					return (Element)node;
				}
			}
		}
		return null;
	}
	
	protected INodeDeclaration createElementDeclaration(CMElementDeclaration aCmNode) {
		CMElementDeclaration cmElementDeclaration = aCmNode;
		XSDElementDeclaration xsdElementDeclaration = ContentModelUtils.resolveElementDeclaration(cmElementDeclaration);
		XSDAnnotation xsdAnnotation = xsdElementDeclaration.getAnnotation();
		boolean elementDeclarationReference = xsdElementDeclaration.isElementDeclarationReference();
		// The element's own annotation wins; only when it has none and the element is a ref to a
		// global declaration is the referenced declaration's annotation used instead.
		if (xsdAnnotation == null) {
			if (elementDeclarationReference) {
				XSDElementDeclaration resolvedElementDeclaration = xsdElementDeclaration.getResolvedElementDeclaration();
				xsdAnnotation = resolvedElementDeclaration.getAnnotation();
			}
		}
		GuiInfoDOMAdapter guiInfo = null;
		Element guiElement;
		if (xsdAnnotation != null) {
			guiElement = resolveGuiElement(xsdAnnotation);
			if (guiElement != null) {
				// The complex-type flag comes from the content-model declaration, not the XSD one,
				// and only this branch passes it to the adapter.
				boolean isComplex = ContentModelUtils.isComplexNode(cmElementDeclaration);
				guiInfo = new GuiInfoDOMAdapter(guiElement, xsdElementDeclaration, mTextResolverManager, isComplex);
			}
		}

		// Reached when there is no annotation, or an annotation without a gui-info element.
		if (guiInfo == null) {
			guiInfo = GuiInfoDOMAdapter.getDefaultInstance(cmElementDeclaration, xsdElementDeclaration, mTextResolverManager);
		}

		ElementDeclarationImpl elementDeclaration = new ElementDeclarationImpl(cmElementDeclaration, guiInfo,
				mTextResolverManager, mXMLSchemaQuery);
		// The adapter and declaration refer to each other, so the back link can only be set once
		// the declaration exists; until then the adapter has no declaration.
		guiInfo.setNodeDeclaration(elementDeclaration);

		return elementDeclaration;
	}

	protected INodeDeclaration createAttributeDeclaration(CMAttributeDeclaration aCmNode) {
		CMAttributeDeclaration cmAttributeDeclaration = aCmNode;
		XSDAttributeDeclaration xsdAttributeDeclaration = ContentModelUtils
				.resolveAttributeDeclaration(cmAttributeDeclaration);

		XSDAnnotation xsdAnnotation = xsdAttributeDeclaration.getAnnotation();
		// Unlike the element path, there is no reference check here: whenever the attribute has no
		// annotation, the one on its resolved declaration is used.
		if (xsdAnnotation == null) {
			XSDAttributeDeclaration resolvedAttributeDeclaration = xsdAttributeDeclaration
					.getResolvedAttributeDeclaration();
			xsdAnnotation = resolvedAttributeDeclaration.getAnnotation();
		}
		Element guiElement = null;
		if (xsdAnnotation != null) {
			guiElement = resolveGuiElement(xsdAnnotation);
		}
		
		GuiInfoDOMAdapter guiInfo;
		if (guiElement != null) {
			// Attributes are always passed false for the complex-type flag.
			guiInfo = new GuiInfoDOMAdapter(guiElement, xsdAttributeDeclaration, mTextResolverManager, false);
		} else {
			guiInfo = GuiInfoDOMAdapter.getDefaultInstance(cmAttributeDeclaration, xsdAttributeDeclaration,
					mTextResolverManager);
		}

		AttributeDeclarationImpl attributeDeclaration = new AttributeDeclarationImpl(cmAttributeDeclaration, guiInfo,
				mTextResolverManager, mXMLSchemaQuery);
		guiInfo.setNodeDeclaration(attributeDeclaration);
		return attributeDeclaration;
	}
	
}
