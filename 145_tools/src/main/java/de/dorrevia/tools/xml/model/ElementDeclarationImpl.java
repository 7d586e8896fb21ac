/*
 * Wraps one content-model element declaration and its resolved XSD element declaration. Structural
 * questions (children, whether it carries a value, required-ness) come from the content model's
 * content type, attribute map, local elements and minOccur. Schema details (annotation, default,
 * simple type) come from the XSD side. Two values are computed lazily and cached per instance: the
 * child node array and the static-definition flag, which also depends on the GUI info's
 * show-as-parent setting.
 */
package de.dorrevia.tools.xml.model;

import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQuery;
import de.dorrevia.tools.xml.text.TextResolverManager;

import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNamedNodeMap;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDFeature;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementDeclarationImpl extends NodeDeclarationImpl implements IElementDeclaration
{
	private CMElementDeclaration mCMElementDeclaration;
    private XSDElementDeclaration mXSDElementDeclaration;
    /**
     * Null means not yet computed; isStaticDefinition fills it on first call and never recomputes
     * it.
     */
    private Boolean mStaticDefinition;
	/**
	 * Null until the first getChildNodes call; after that the same array is shared with every
	 * caller.
	 */
	private CMNode[] mChildNodes;
	
	public ElementDeclarationImpl(CMElementDeclaration aCMElementDeclaration, IElementGuiInfo aGuiInfo, 
			TextResolverManager aTextResolverManager, XMLSchemaQuery xmlSchemaQuery)
	{
		super(aCMElementDeclaration, aGuiInfo, aTextResolverManager, xmlSchemaQuery);
		mCMElementDeclaration = aCMElementDeclaration;
        mXSDElementDeclaration = ContentModelUtils.resolveElementDeclaration(aCMElementDeclaration);
        // Resolving the reference means annotation, type and default are read from the referenced
        // global declaration.
        mXSDElementDeclaration = mXSDElementDeclaration.getResolvedElementDeclaration();
        loadTypeDefinition();
	}
	
	public IElementGuiInfo getElementGuiInfo()
	{
		return (IElementGuiInfo) getGuiInfo();
	}
	
	public CMElementDeclaration getElementDeclaration()
	{
		return mCMElementDeclaration;
	}
	
	public CMNode getCMNode()
	{
		return getElementDeclaration();
	}

    /* (non-Javadoc)
     * @see de.dorrevia.tools.xml.model.INodeDeclaration#isRequired()
     */
    public boolean isRequired()
	{
	    CMElementDeclaration elementDeclaration = getElementDeclaration();
        // Uses the declaration returned by ContentModelUtils directly, not the resolved field, so
        // the parent checked below is that declaration's own DOM parent.
        XSDElementDeclaration xsdElementDeclaration = ContentModelUtils.resolveElementDeclaration(elementDeclaration);
        Element element = xsdElementDeclaration.getElement();
        Node parentNode = element.getParentNode();
        String localName = parentNode.getLocalName();
        
        // top-level declarations (direct children of the schema) are never required
        boolean result; 
        if ("schema".equals(localName))
        {
            result = false;
        }
        else
        {
            // Local declarations follow minOccurs: minOccurs="0" gives false, and minOccurs="1" or
            // more gives true.
            int minOccur = elementDeclaration.getMinOccur();
            result = minOccur>0;
        }
		return result;
	}
    
	public boolean hasChild()
	{
	    boolean retVal = false;
	    CMElementDeclaration elementDeclaration = getElementDeclaration(); 
		int contentType = elementDeclaration.getContentType();
		switch (contentType)
		{
			case CMElementDeclaration.ANY:
			{
				retVal = false;
				break;
			}
			// Any attribute or local element counts as a child, so an element with content type
			// ELEMENT, 0 attributes and 2 local elements gives true.
			case CMElementDeclaration.EMPTY:
			case CMElementDeclaration.ELEMENT:
			case CMElementDeclaration.MIXED: 
			{
			    boolean hasAttributes = hasAttributes();
			    boolean hasElements = hasElements();
			    retVal = hasAttributes || hasElements;
			    break; 
			}
			// Text-only and wildcard content types fall through to false together with unknown
			// values.
			case CMElementDeclaration.PCDATA:
			{
				retVal = false;
				break; 
			}
			case CMElementDeclaration.CDATA:
			{
				retVal = false;
				break; 
			}
			default:
			{
				retVal = false;
				break;
			}
		}
		return retVal;
	}

	public boolean hasAttributes()
	{
	    CMNamedNodeMap attributes = getElementDeclaration().getAttributes();
	    // An empty attribute map gives length 0 and so false.
	    int length = attributes.getLength();
	    if (length>0)
	    {
	        return true;
	    }
	    return false;
	}
	
	public boolean hasElements()
	{
	    // Only the declaration's local elements are counted.
	    CMNamedNodeMap localElements = getElementDeclaration().getLocalElements();
	    int length = localElements.getLength();
	    if (length>0)
	    {
	        return true;
	    }
	    return false;
	}
	
	public int getType()
	{
		return ELEMENT_DECLARATION;
	}

    public XSDElementDeclaration getXSDElementDeclaration()
    {
        return mXSDElementDeclaration;
    }
    
	public boolean hasValue()
	{
		int contentType = getElementDeclaration().getContentType();
		switch (contentType)
		{
			// Only content types that allow character data (MIXED, PCDATA, CDATA) report a value.
			// Unknown codes report none.
			case CMElementDeclaration.EMPTY:
			{
				return false;
			}
			case CMElementDeclaration.ANY:
			{
				return false;
			}
			case CMElementDeclaration.ELEMENT:
			{
				return false;
			}
			case CMElementDeclaration.MIXED:
			{
				return true;
			}
			case CMElementDeclaration.PCDATA:
			{
				return true;
			}
			case CMElementDeclaration.CDATA:
			{
				return true;
			}
			default:
			{
				return false;
			}
		}
	}

	public String toString()
	{
		return "ElementDeclaration ("+getName()+")";
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.tools.xml.model.INodeDeclaration#getXSDFeature()
	 */
	public XSDFeature getXSDFeature()
	{
		return mXSDElementDeclaration;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.tools.xml.model.INodeDeclaration#getXSDSchemaContent()
	 */
	public XSDSchemaContent getXSDSchemaContent()
	{
		return mXSDElementDeclaration;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.tools.xml.model.INodeDeclaration#getDefaultValue()
	 */
	public String getDefaultValue()
	{
		// Returns the lexical value stored on the resolved declaration, such as the default or
		// fixed text written in the schema.
		String lexicalValue = mXSDElementDeclaration.getResolvedElementDeclaration().getLexicalValue();
		return lexicalValue;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		// Equality and hashing use only the CMNode, so wrappers with different GUI info around one
		// declaration are equal.
		if (obj==this)
		{
			return true;
		}
		if (obj==null)
		{
			return false;
		}
		if (!(obj instanceof ElementDeclarationImpl))
		{
			return false;
		}
		ElementDeclarationImpl elementDeclarationImpl = (ElementDeclarationImpl)obj;
		return getCMNode().equals(elementDeclarationImpl.getCMNode());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		return getCMNode().hashCode();
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.tools.xml.model.INodeDeclaration#getXSDAnnotation()
	 */
	public XSDAnnotation getXSDAnnotation()
	{
		return getXSDElementDeclaration().getAnnotation();
	}

	@Override
    protected XSDSimpleTypeDefinition getSimpleTypeDefinition()
	{
		// Returns null when no type definition is set. Otherwise it returns whatever simple type
		// the XSD type reports.
		XSDTypeDefinition typeDefinition = mXSDElementDeclaration.getTypeDefinition();
		if (typeDefinition!=null)
		{
			XSDSimpleTypeDefinition simpleType = typeDefinition.getSimpleType();
			return simpleType;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.tools.xml.model.INodeDeclaration#isStaticDefinition()
	 */
	public boolean isStaticDefinition()
	{
		// Computed on first call and cached. Later changes to the GUI info's show-as-parent value
		// are not reflected.
		if (mStaticDefinition==null)
		{
			boolean staticDefinition = true;
			INodeGuiInfo guiInfo = getGuiInfo();
			boolean showAsParent = guiInfo.isShowAsParent();
			// Show-as-parent makes the definition non-static. Otherwise one wildcard child is
			// enough, so children [a, any] give false.
			if (!showAsParent)
			{
				CMNode[] childNodes = getChildNodes();
				for (int i=0; i<childNodes.length; ++i)
				{
					CMNode item = childNodes[i];
					int nodeType = item.getNodeType();
					if (nodeType == CMNode.ANY_ELEMENT)
					{
						staticDefinition = false;
						break;
					}
				}
			}
			else
			{
				staticDefinition = false;
			}
			mStaticDefinition = staticDefinition; 
		}
		return mStaticDefinition.booleanValue();
	}
	
	public CMNode[] getChildNodes()
	{
		if (mChildNodes==null)
		{
			// Locks on this instance so concurrent first callers share a single
			// ContentModelUtils.getChildNodes result.
			synchronized (this)
			{
				if (mChildNodes==null)
				{
					mChildNodes = ContentModelUtils.getChildNodes(mCMElementDeclaration);
				}
			}
		}
		return mChildNodes;
	}
}
