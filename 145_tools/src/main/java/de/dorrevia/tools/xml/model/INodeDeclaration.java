/*
 * Common contract for attribute and element declaration wrappers. It exposes the content-model
 * node, GUI info, and schema details such as annotation, type, default and enumerations, so
 * callers can treat both kinds alike.
 */
package de.dorrevia.tools.xml.model;

import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDSchemaContent;
import org.w3c.dom.Node;

public interface INodeDeclaration
{
	/**
	 * Values returned by getType: AttributeDeclarationImpl answers 1 and ElementDeclarationImpl
	 * answers 2.
	 */
	public static final int ATTRIBUTE_DECLARATION = 1;
	public static final int ELEMENT_DECLARATION = 2;
	
	public INodeGuiInfo getGuiInfo();
	
	public boolean isRequired();
	
	public CMNode getCMNode();
	
	public boolean hasChild();
	
	public boolean hasValue();
	
	public int getType();

	public String getName();
	
	public String getDefaultValue();
	
	public boolean isFixed();

	public String[] getEnumeratedValues();

	public XSDAnnotation getXSDAnnotation();

    public XSDSchemaContent getXSDSchemaContent();

    public INodeTypeDefinition getTypeDefinition();
    
    public boolean isValid(String aValue);
    
    public boolean isStaticDefinition();
    
    public List<Node> getDefaultNodes(Node aContextNode);

    public String resolveLabel(Node element, String label);

    public String getTargetNamespace();
}
