/*
 * Finds the gui-info element placed in the appinfo of a schema declaration's annotation, and reads
 * attribute or child-element text from it. A content-model node is dispatched by kind, resolved to
 * its XSD declaration, and its own annotation is used. When that annotation is absent, the
 * annotation of the declaration it refers to is used instead. The found element, or null, is then
 * handed to DOMUtils with a null default.
 */
package de.dorrevia.tools.xml.model;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;

import org.eclipse.emf.common.util.EList;
import org.eclipse.wst.xml.core.internal.contentmodel.CMAttributeDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDElementDeclaration;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GUIInfoUtils 
{
	
    public static Element getGuiElement(XSDAnnotation aXsdAnnotation)
	{
		// Returns null for a missing annotation, for an empty appinfo list, or when no gui-info
		// element is found.
		if (aXsdAnnotation==null)
		{
			return null;
		}
		EList<Element> applicationInformationElementList = aXsdAnnotation.getApplicationInformation();
		if (applicationInformationElementList.size()==0)
		{
			return null;
		}
		// Only the first appinfo block is searched; gui-info placed in a later appinfo is not
		// found.
		Element applicationInformationElement = applicationInformationElementList.get(0);
		Node node = applicationInformationElement.getFirstChild();
		while (node!=null)
		{
			// Text, comment and other non-element children are skipped. The first element whose
			// local name is gui-info wins.
			if (node.getNodeType()==Node.ELEMENT_NODE)
			{
				String nodeName = node.getLocalName();
				if ("gui-info".equals(nodeName))
				{
					return (Element)node;
				}
			}
			node = node.getNextSibling();
		}
		return null;
	}

    public static Element getGuiElement(CMAttributeDeclaration cmAttributeDeclaration)
    {
		XSDAttributeDeclaration xsdAttributeDeclaration = ContentModelUtils.resolveAttributeDeclaration(cmAttributeDeclaration);
		XSDAnnotation xsdAnnotation = xsdAttributeDeclaration.getAnnotation();
		XSDAttributeDeclaration resolvedAttributeDeclaration = xsdAttributeDeclaration.getResolvedAttributeDeclaration();
		// Falls back whenever the local annotation is missing. For a declaration that is not a
		// reference, the resolved declaration is itself, so the result is still null.
		if (xsdAnnotation==null)
		{
			xsdAnnotation = resolvedAttributeDeclaration.getAnnotation();
		}
		Element result = getGuiElement(xsdAnnotation);
		return result;
    }
    
	public static Element getGuiElement(CMElementDeclaration cmElementDeclaration)
	{
        XSDElementDeclaration xsdElementDeclaration = ContentModelUtils.resolveElementDeclaration(cmElementDeclaration);
        XSDAnnotation xsdAnnotation = xsdElementDeclaration.getAnnotation();
        boolean elementDeclarationReference = xsdElementDeclaration.isElementDeclarationReference();
        XSDElementDeclaration resolvedElementDeclaration = xsdElementDeclaration.getResolvedElementDeclaration();
        // Unlike the attribute variant, falls back only when the declaration is a ref, so a local
        // declaration without an annotation yields null.
        if (xsdAnnotation==null && elementDeclarationReference)
        {
    		XSDAnnotation xsdAnnotationRef = resolvedElementDeclaration.getAnnotation();
    		xsdAnnotation = xsdAnnotationRef;
        }
		Element result = getGuiElement(xsdAnnotation);
		return result;
    }

	public static Element getGuiElement(CMNode cmNode)
	{
		Element result;
		if (cmNode instanceof CMAttributeDeclaration)
		{
			result = getGuiElement((CMAttributeDeclaration)cmNode); 
		}
		else if (cmNode instanceof CMElementDeclaration)
		{
			result = getGuiElement((CMElementDeclaration)cmNode); 
		}
		else
		{
			// Any node that is neither an attribute nor an element declaration has no GUI element.
			result = null;
		}
		return result;
	}

	public static String resolveGuiAttributeValue(CMNode cmNode, String attributeName)
	{
		Element guiElement = getGuiElement(cmNode);
		return DOMUtils.getAttributeValue(guiElement, attributeName, null);
	}

	public static String resolveGuiElementValue(CMNode cmNode, String elementName)
	{
		Element guiElement = getGuiElement(cmNode);
		return DOMUtils.getElementValue(guiElement, elementName, null);
	}
}
