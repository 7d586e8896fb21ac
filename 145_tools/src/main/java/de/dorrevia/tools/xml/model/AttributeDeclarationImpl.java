/*
 * Wraps one content-model attribute declaration together with the XSD attribute use and attribute
 * declaration found for it, resolved once at construction. Queries go to whichever model holds the
 * answer. Required-ness comes from the XSD use category, the default from the content-model data
 * type, and annotation and type from the resolved XSD declaration. Equality and hashing rest only
 * on the wrapped CMNode.
 */
package de.dorrevia.tools.xml.model;

import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQuery;
import de.dorrevia.tools.xml.text.TextResolverManager;

import org.eclipse.wst.xml.core.internal.contentmodel.CMAttributeDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMDataType;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDAttributeUseCategory;
import org.eclipse.xsd.XSDFeature;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.XSDSimpleTypeDefinition;

public class AttributeDeclarationImpl extends NodeDeclarationImpl implements IAttributeDeclaration
{
	/**
	 * Kept as passed in; it is also what getCMNode returns, and so what equals and hashCode
	 * compare.
	 */
	private CMAttributeDeclaration mCMAttributeDeclaration;
    /**
     * The XSD use site of the attribute; isRequired reads its use category.
     */
    private XSDAttributeUse mXSDAttributeUse;
    /**
     * Holds the resolved declaration, so for an attribute given by ref it is the referenced
     * declaration, not the reference.
     */
    private XSDAttributeDeclaration mXSDAttributeDeclaration;

	public AttributeDeclarationImpl(CMAttributeDeclaration aCMAttributeDeclaration, IAttributeGuiInfo aGuiInfo, 
			TextResolverManager aTextResolverManager, XMLSchemaQuery xmlSchemaQuery)
	{
		super(aCMAttributeDeclaration, aGuiInfo, aTextResolverManager, xmlSchemaQuery);
		mCMAttributeDeclaration = aCMAttributeDeclaration;
        // Resolution order matters: the use comes first, then its declaration, then the referenced
        // declaration.
        mXSDAttributeUse = ContentModelUtils.resolveAttributeUse(aCMAttributeDeclaration);;
        mXSDAttributeDeclaration = mXSDAttributeUse.getAttributeDeclaration();
        mXSDAttributeDeclaration = mXSDAttributeDeclaration.getResolvedAttributeDeclaration();
        // Runs last, so if it reaches getSimpleTypeDefinition, mXSDAttributeDeclaration is already
        // set.
        loadTypeDefinition();
	}
	
	public IAttributeGuiInfo getAttributeGuiInfo()
	{
		// The cast holds because the constructor only accepts an IAttributeGuiInfo.
		return (IAttributeGuiInfo) getGuiInfo();
	}
	
	public CMAttributeDeclaration getAttributeDeclaration()
	{
		return mCMAttributeDeclaration;
	}
	
	@Override
	public CMNode getCMNode()
	{
		return getAttributeDeclaration();
	}

    public boolean isRequired()
	{
	    // Compares against the XSD use category of the use site: use="required" gives true, while
	    // optional or prohibited give false.
	    int useValue = mXSDAttributeUse.getUse().getValue();
	    boolean result = XSDAttributeUseCategory.REQUIRED==useValue;
		return result;
	}
    
	public boolean hasChild()
	{
		return false;
	}
	
	public int getType()
	{
		return ATTRIBUTE_DECLARATION;
	}

	public boolean hasValue()
	{
		return true;
	}

	public String toString()
	{
		return "AttributeDeclaration ("+getName()+")";
	}

    private XSDAttributeDeclaration getXSDAttributeDeclaration()
    {
        return mXSDAttributeDeclaration;
    }
    
	@Override
    public XSDFeature getXSDFeature()
    {
        return getXSDAttributeDeclaration();
    }

	@Override
    public XSDSchemaContent getXSDSchemaContent()
    {
        return getXSDAttributeDeclaration();
    }
    
	@Override
    public String getDefaultValue() {
		// The default comes from the content-model data type's implied value, not from the XSD
		// declaration.
		CMDataType attrType = getAttributeDeclaration().getAttrType();
		String impliedValue = attrType.getImpliedValue();
		return impliedValue;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		// Two wrappers around the same CMNode are equal even if they carry different GUI info or
		// resolvers.
		if (obj==this)
		{
			return true;
		}
		if (obj==null)
		{
			return false;
		}
		if (!(obj instanceof AttributeDeclarationImpl))
		{
			return false;
		}
		AttributeDeclarationImpl attributeDeclarationImpl = (AttributeDeclarationImpl)obj;
		return getCMNode().equals(attributeDeclarationImpl.getCMNode());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Hashes the same CMNode that equals compares, so equal wrappers hash alike.
		return getCMNode().hashCode();
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.tools.xml.model.INodeDeclaration#getXSDAnnotation()
	 */
	@Override
	public XSDAnnotation getXSDAnnotation()
	{
		return getXSDAttributeDeclaration().getAnnotation();
	}

	@Override
    protected XSDSimpleTypeDefinition getSimpleTypeDefinition() {
		// Reads from the resolved declaration, so a ref attribute reports the referenced
		// declaration's simple type.
		return mXSDAttributeDeclaration.getTypeDefinition();
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.tools.xml.model.INodeDeclaration#isStaticDefinition()
	 */
	@Override
	public boolean isStaticDefinition()
	{
		// Attributes always report true, unlike elements, which depend on wildcards and GUI
		// settings.
		return true;
	}
	
}
