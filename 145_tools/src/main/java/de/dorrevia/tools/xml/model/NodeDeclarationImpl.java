/*
 * Wraps one content-model node and answers editor questions about it: default values, fixed state,
 * enumerations, whether a typed value is valid, label text and target namespace. Subclasses supply
 * the XSD feature, the schema content and the simple type, and everything here is derived from
 * those three plus the optional GUI info and text resolver manager. The simple type is turned
 * lazily into a NodeTypeDefinitionImpl, which reads facet values and enumeration pairs once and
 * builds a readable constraint tooltip from them. Inherited nodes are found by following
 * XPath-named master elements until a relative XPath matches.
 */
package de.dorrevia.tools.xml.model;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQuery;
import de.dorrevia.tools.xml.text.ITextResolver;
import de.dorrevia.tools.xml.text.TextResolverManager;
import de.dorrevia.tools.xsd.XSDUtils;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDConcreteComponent;
import org.eclipse.xsd.XSDConstraint;
import org.eclipse.xsd.XSDFacet;
import org.eclipse.xsd.XSDFeature;
import org.eclipse.xsd.XSDMaxFacet;
import org.eclipse.xsd.XSDMinFacet;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDWhiteSpace;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class NodeDeclarationImpl implements INodeDeclaration
{
  private INodeGuiInfo mGuiInfo;
  private CMNode mCMNode;
  private String mName;
  private INodeTypeDefinition mTypeDefinition;
  /**
   * Kept apart from mTypeDefinition so that a type resolved to null counts as loaded and is not
   * looked up again.
   */
  private boolean mTypeDefinitionLoaded = false;
  private TextResolverManager mTextResolverManager;
  /**
   * Written by the NodeTypeDefinitionImpl constructor and read by its getValidValueTooltip, so the
   * inner class shares this field with the enclosing declaration.
   */
  private String mTooltip;
  private final XMLSchemaQuery mXMLSchemaQuery;

  public NodeDeclarationImpl(final CMNode aNodeDeclaration, final INodeGuiInfo aGuiInfo,
      final TextResolverManager aTextResolverManager, final XMLSchemaQuery xmlSchemaQuery)
  {
    // PRECONDITION aNodeDeclaration != null;

    mGuiInfo = aGuiInfo;
    mCMNode = aNodeDeclaration;
    // The name is read once here; getDefaultValue(Node, Node) uses it as the lookup key under the
    // default parent.
    mName = aNodeDeclaration.getNodeName();
    mTextResolverManager = aTextResolverManager;
    mXMLSchemaQuery = xmlSchemaQuery;
  }

  /**
   * @return the declaration
   */
  @Override
  public abstract XSDSchemaContent getXSDSchemaContent();

  public abstract XSDFeature getXSDFeature();

  protected abstract XSDSimpleTypeDefinition getSimpleTypeDefinition();

  public Element getXSDElement()
  {
    // Returns the DOM element of the schema component itself, not of an instance document.
    return getXSDSchemaContent().getElement();
  }

  @Override
  public INodeGuiInfo getGuiInfo()
  {
    return mGuiInfo;
  }

  @Override
  public CMNode getCMNode()
  {
    return mCMNode;
  }

  @Override
  public boolean isRequired()
  {
    return false;
  }

  @Override
  public abstract boolean hasValue();

  @Override
  public String getName()
  {
    return mName;
  }

  @Override
  public String getDefaultValue()
  {
    // Returns the literal of whichever value constraint the feature declares, or null when it
    // declares none.
    XSDFeature declaration = getXSDFeature();
    XSDConstraint constraint = declaration.getConstraint();
    if (constraint == null)
    {
      return null;
    }
    final String literal = constraint.getLiteral();
    return literal;
  }

  public String getDefaultValue(final Node contextNode, final Node defaultParentNode)
  {
    // Three sources are tried in order, and the first non-null one wins: the GUI info's default
    // for the context node, then the value found by this declaration's name under an Element
    // default parent, then the schema constraint literal. A default parent that is not an Element,
    // including null, skips the second step.
    INodeGuiInfo guiInfo = getGuiInfo();

    if (guiInfo != null)
    {
      String result = guiInfo.getDefaultValue(contextNode);
      if (result != null)
      {
        return result;
      }
    }

    if (defaultParentNode instanceof Element)
    {
      Element defaultParentElement = (Element) defaultParentNode;
      String result = DOMUtils.getElementValue(defaultParentElement, getName(), null);
      if (result != null)
      {
        return result;
      }
    }

    String result = getDefaultValue();
    return result;
  }

  public Node getInheritedNode(Element parentNode, String inheritXPath,
      String inheritXPathParentPattern, String realtiveXPath)
  {
    // The start node goes into the visited set first, so a chain that leads back to it ends
    // instead of looping.
    HashSet<Node> usedSet = new HashSet<Node>();
    usedSet.add(parentNode);
    Node inheritedNode = getInheritedNode(parentNode, inheritXPath, inheritXPathParentPattern,
        realtiveXPath, usedSet);
    return inheritedNode;
  }

  private Node getInheritedNode(Element parentNode, String inheritXPath,
      String inheritXPathParentPattern, String relativeXPath, Set<Node> usedNodes)
  {
    // The inherit XPath, evaluated on the current node, names the master; an empty result ends the
    // chain with null.
    String masterValue = DOMUtils.evaluateXPathAsString(inheritXPath, parentNode);
    if (StringUtilities.isEmpty(masterValue))
    {
      return null;
    }
    // MessageFormat treats single quotes as escapes, so they are doubled to stay literal. For
    // example, the pattern //item[@id='{0}'] with the master value base becomes
    // //item[@id='base'].
    String quotedPattern = inheritXPathParentPattern.replace("'", "''");
    String masterParentXPath = MessageFormat.format(quotedPattern, masterValue);
    // The result is cast to Element, so the pattern has to select an element or nothing.
    Element masterParentNode = (Element) DOMUtils.evaluateXPathAsNode(masterParentXPath,
        parentNode);
    // easy case
    if (masterParentNode == null)
    {
      return null;
    }
    // to be sure we avoid infinite loops
    if (usedNodes.contains(masterParentNode))
    {
      return null;
    }

    usedNodes.add(masterParentNode);
    // easy case
    Node inheritNode = DOMUtils.evaluateXPathAsNode(relativeXPath, masterParentNode);
    if (inheritNode != null)
    {
      return inheritNode;
    }

    Node result = getInheritedNode(masterParentNode, inheritXPath, inheritXPathParentPattern,
        relativeXPath, usedNodes);
    return result;
  }

  @Override
  public boolean isFixed()
  {
    XSDFeature declaration = getXSDFeature();
    XSDConstraint constraint = declaration.getConstraint();
    // True only when the constraint is the FIXED literal; a missing or default constraint gives
    // false.
    boolean result = XSDConstraint.FIXED_LITERAL.equals(constraint);
    return result;
  }

  @Override
  public String[] getEnumeratedValues()
  {
    // Reads enumerations from the content-model node, whereas NodeTypeDefinitionImpl reads them
    // from the XSD simple type.
    String[] entries = ContentModelUtils.getEnumeratedValues(getCMNode());
    return entries;
  }

  protected Object resolveFacetValue(XSDFacet xsdFacet)
  {
    if (xsdFacet == null)
    {
      return null;
    }
    return xsdFacet.getLexicalValue();
  }

  @Override
  public INodeTypeDefinition getTypeDefinition()
  {
    // The type definition is built on the first call; later calls return the cached instance, or
    // the cached null.
    if (!mTypeDefinitionLoaded)
    {
      loadTypeDefinition();
    }
    return mTypeDefinition;
  }

  protected final void loadTypeDefinition()
  {
    // The loaded flag is set in both branches, so a declaration without a simple type stays null
    // and is not queried again.
    XSDSimpleTypeDefinition simpleTypeDefinition = getSimpleTypeDefinition();
    if (simpleTypeDefinition != null)
    {
      this.mTypeDefinition = new NodeTypeDefinitionImpl(simpleTypeDefinition);
    }
    else
    {
      this.mTypeDefinition = null;
    }

    this.mTypeDefinitionLoaded = true;
  }

  @Override
  public boolean isValid(final String newValue)
  {
    // Asks the subclass for the simple type on every call instead of using the cached definition;
    // without a simple type, no value counts as valid.
    XSDSimpleTypeDefinition simpleTypeDefinition = getSimpleTypeDefinition();
    if (simpleTypeDefinition == null)
    {
      return false;
    }
    boolean valid = XSDUtils.isValid(simpleTypeDefinition, newValue);
    return valid;
  }

  @Override
  public String resolveLabel(final Node node, final String label)
  {
    // eval target namespace
    String targetNamespace = getXSDTargetNamespace();

    // ask markup text resolver
    String result = mTextResolverManager.resolveText(label, targetNamespace, node);
    return result;
  }

  @Override
  public List<Node> getDefaultNodes(final Node contextNode)
  {
    // Null is returned both for a null context node and when no GUI info is set; otherwise the GUI
    // info decides.
    if (contextNode == null)
    {
      return null;
    }
    INodeGuiInfo guiInfo = getGuiInfo();
    if (guiInfo != null)
    {
      return guiInfo.getDefaultNode(contextNode);
    }

    return null;
  }

  /**
   * Non-static because it reads the enclosing declaration's text resolver manager and target
   * namespace. The getters return values stored by the constructor, and only isValid goes back to
   * the XSD type.
   */
  public class NodeTypeDefinitionImpl implements INodeTypeDefinition
  {
    private final XSDSimpleTypeDefinition mXSDSimpleTypeDefinition;

    private String mName;

    private Integer mLength;
    private Integer mMinLength;
    private Integer mMaxLength;
    private Integer mTotalDigits;
    private Integer mFractionDigits;

    private String mMin;
    private boolean mMinInclusive;
    private String mMax;
    private boolean mMaxInclusive;
    private String mPattern;
    private String mPatternLabel;
    private String mPatternTooltip;
    private XSDWhiteSpace mWhiteSpace;

    /**
     * Holds the values of mEnumerationValues in the same order, for getEnumeration.
     */
    public String[] mEnumeration;
    public NameValuePair[] mEnumerationValues;

    public NodeTypeDefinitionImpl(XSDSimpleTypeDefinition aSimpleTypeDefinition)
    {
      mXSDSimpleTypeDefinition = aSimpleTypeDefinition;

      mName = aSimpleTypeDefinition.getName();

      // Effective facets include those inherited from base types; a missing facet leaves its field
      // null.
      mLength = resolveIntegerFacetValue(aSimpleTypeDefinition.getEffectiveLengthFacet());
      mMinLength = resolveIntegerFacetValue(aSimpleTypeDefinition.getEffectiveMinLengthFacet());
      mMaxLength = resolveIntegerFacetValue(aSimpleTypeDefinition.getEffectiveMaxLengthFacet());
      mTotalDigits = resolveIntegerFacetValue(aSimpleTypeDefinition.getEffectiveTotalDigitsFacet());
      mFractionDigits = resolveIntegerFacetValue(aSimpleTypeDefinition
          .getEffectiveFractionDigitsFacet());
      mPattern = resolveStringFacetValue(aSimpleTypeDefinition.getEffectivePatternFacet());

      // A tooltip from the type annotation's GUI info replaces all facet-based text in
      // getValidValueTooltip.
      XSDAnnotation xsdAnnotation = aSimpleTypeDefinition.getAnnotation();
      INodeGuiInfo guiInfo = XMLEditorUtils.resolveGuiInfo(xsdAnnotation,
          mTextResolverManager, false);

      mTooltip = guiInfo != null ? guiInfo.getToolTipText(null) : null;

      // Min and max keep their lexical strings; each inclusive flag stays false when its facet is
      // missing.
      XSDMinFacet effectiveMinFacet = aSimpleTypeDefinition.getEffectiveMinFacet();
      if (effectiveMinFacet != null)
      {
        mMin = effectiveMinFacet.getLexicalValue();
        mMinInclusive = effectiveMinFacet.isInclusive();
      }

      XSDMaxFacet effectiveMaxFacet = aSimpleTypeDefinition.getEffectiveMaxFacet();
      if (effectiveMaxFacet != null)
      {
        mMax = effectiveMaxFacet.getLexicalValue();
        mMaxInclusive = effectiveMaxFacet.isInclusive();
      }

      String whiteSpaceLexicalValue = resolveStringFacetValue(aSimpleTypeDefinition
          .getEffectiveWhiteSpaceFacet());
      if (whiteSpaceLexicalValue != null)
      {
        // XSDWhiteSpace.get maps the lexical value to the matching enum literal.
        mWhiteSpace = XSDWhiteSpace.get(whiteSpaceLexicalValue);
      }

      // Each enumeration name is passed through the text resolver in the feature's namespace, and
      // a null result keeps the raw name; values are kept unchanged.
      NameValuePair[] sourceValues = XMLEditorUtils.getEnumeratedValues(aSimpleTypeDefinition);
      NameValuePair[] enumerationValues = new NameValuePair[sourceValues.length];
      for (int i = 0; i < sourceValues.length; i++)
      {
        String value = sourceValues[i].getValue();

        String name = sourceValues[i].getName();

        String targetNamespace = getXSDTargetNamespace();
        String newName = mTextResolverManager.resolveText(name, targetNamespace, null);
        if (newName == null)
        {
          newName = name;
        }

        enumerationValues[i] = new NameValuePair(newName, value);
      }

      // A type named boolean with no enumeration gets the pair true/false, so getEnumerationValues
      // and getEnumeration are not empty for it.
      if (enumerationValues.length == 0 && "boolean".equals(mName))
      {
        enumerationValues = new NameValuePair[] { new NameValuePair("true", "true"),
            new NameValuePair("false", "false") };
      }
      mEnumerationValues = enumerationValues;

      if (mEnumerationValues != null)
      {
        mEnumeration = new String[mEnumerationValues.length];
        for (int i = 0; i < mEnumerationValues.length; i++)
        {
          mEnumeration[i] = mEnumerationValues[i].getValue();
        }
      }
    }

    private String resolveStringFacetValue(XSDFacet xsdFacet)
    {
      if (xsdFacet == null)
      {
        return null;
      }
      String lexicalValue = xsdFacet.getLexicalValue();
      return lexicalValue;
    }

    private Integer resolveIntegerFacetValue(XSDFacet xsdFacet)
    {
      String resolveStringFacetValue = resolveStringFacetValue(xsdFacet);
      if (resolveStringFacetValue == null)
      {
        return null;
      }
      // Integer.valueOf throws NumberFormatException for a lexical value that is not a plain
      // decimal or lies outside the int range.
      return Integer.valueOf(resolveStringFacetValue);
    }

    @Override
    public Object getEnumeration()
    {
      return mEnumeration;
    }

    @Override
    public Integer getFractionDigits()
    {
      return mFractionDigits;
    }

    @Override
    public Integer getLength()
    {
      return mLength;
    }

    @Override
    public String getMax()
    {
      return mMax;
    }

    @Override
    public Integer getMaxLength()
    {
      return mMaxLength;
    }

    @Override
    public String getMin()
    {
      return mMin;
    }

    @Override
    public Integer getMinLength()
    {
      return mMinLength;
    }

    @Override
    public String getPattern()
    {
      return mPattern;
    }

    @Override
    public Integer getTotalDigits()
    {
      return mTotalDigits;
    }

    @Override
    public Object getWhiteSpace()
    {
      return mWhiteSpace;
    }

    @Override
    public boolean isValid(String newValue)
    {
      boolean validLiteral = XSDUtils.isValid(mXSDSimpleTypeDefinition, newValue);
      return validLiteral;
    }

    @Override
    public String getValidValueTooltip()
    {
      // Conditions are joined by the localized AND word. With min 1 inclusive and max 10
      // exclusive, the result reads as the value label, then >= 1, AND, the value label, then <
      // 10.
      String prefixNewCondition = " " + XMLEditorMessages.AND + " ";
      String valueLabel = XMLEditorMessages._UI_INPUT_DIALOG_VALUE;

      StringBuffer sb = new StringBuffer();

      if (mTooltip != null)
      {
        if (sb.length() > 0)
        {
          sb.append(prefixNewCondition);
        }
        sb.append(mTooltip);
      }
      else
      {

        // The between message is chosen only when both bounds exist and both are inclusive; any
        // other mix is written as separate comparisons.
        if (mMin != null && mMax != null && mMinInclusive && mMaxInclusive)
        {
          if (sb.length() > 0)
          {
            sb.append(prefixNewCondition);
          }
          String logical_operator = MessageFormat.format(
              XMLEditorMessages.LOGICAL_OPERATOR_BETWEEN_F2, mMin, mMax);
          sb.append(valueLabel).append(' ').append(logical_operator);
        }
        else
        {
          if (mMin != null)
          {
            if (sb.length() > 0)
            {
              sb.append(prefixNewCondition);
            }

            String relOper = mMinInclusive ? ">=" : ">";
            sb.append(valueLabel).append(' ').append(relOper).append(' ').append(mMin);
          }

          if (mMax != null)
          {
            if (sb.length() > 0)
            {
              sb.append(prefixNewCondition);
            }

            String relOper = mMaxInclusive ? "<=" : "<";
            sb.append(valueLabel).append(' ').append(relOper).append(' ').append(mMax);
          }
        }

        // The length, min length and max length facets each add their own condition after the
        // bounds.
        if (mLength != null)
        {
          if (sb.length() > 0)
          {
            sb.append(prefixNewCondition);
          }
          sb.append(XMLEditorMessages.LENGTH_OF_VALUE).append(" = ").append(mLength);
        }

        if (mMinLength != null)
        {
          if (sb.length() > 0)
          {
            sb.append(prefixNewCondition);
          }
          sb.append(XMLEditorMessages.LENGTH_OF_VALUE).append(" >= ").append(mMinLength);
        }

        if (mMaxLength != null)
        {
          if (sb.length() > 0)
          {
            sb.append(prefixNewCondition);
          }
          sb.append(XMLEditorMessages.LENGTH_OF_VALUE).append(" <= ").append(mMaxLength);
        }

        // This is the inner class's getName, so it is the simple type's name and can be null.
        String name = getName();
        if (mPattern != null)
        {
          if (sb.length() > 0)
          {
            sb.append(prefixNewCondition);
          }

          if (mPatternLabel != null)
          {
            sb.append(XMLEditorMessages.REGULAR_EXTRESSION_PATTERN).append(": ")
                .append(mPatternLabel);
            if (!StringUtilities.isEmpty(mPatternTooltip))
            {
              sb.append(prefixNewCondition).append(mPatternTooltip);
            }
          }
          else if (name != null)
          {
            // For a named type, the pattern is shown as a res label expression keyed on the type
            // name and resolved in the feature's namespace, not as the raw regular expression.
            String resKey = name;
            ITextResolver textResolver = mTextResolverManager.getLabelTextParser()
                .parseLabelExpression("res", resKey);
            String targetNamespace = getXSDTargetNamespace();
            String label = textResolver.resolveText(targetNamespace, null);
            sb.append(label);
          }
          else
          {
            // An unnamed type falls back to the raw pattern text.
            sb.append(XMLEditorMessages.REGULAR_EXTRESSION_PATTERN).append(": ").append(mPattern);
          }
        }

        // Only the values are listed, comma-separated without spaces; the resolved names are not
        // used.
        if (mEnumerationValues != null && mEnumerationValues.length > 0)
        {
          if (sb.length() > 0)
          {
            sb.append(prefixNewCondition);
          }
          sb.append(XMLEditorMessages.ALLOWED_VALUES).append(" (");
          for (int i = 0; i < mEnumerationValues.length; i++)
          {
            if (i > 0)
            {
              sb.append(',');
            }
            String value = mEnumerationValues[i].getValue();
            sb.append(value);
          }
          sb.append(")");
        }
      }

      return sb.toString();
    }

    @Override
    public NameValuePair[] getEnumerationValues()
    {
      return mEnumerationValues;
    }

    @Override
    public String getName()
    {
      return mName;
    }
  }

  private String getXSDTargetNamespace()
  {
    // Prefers the feature's own namespace and falls back to its schema's; used for all text
    // resolution here.
    XSDFeature xsdFeature = getXSDFeature();
    String targetNamespace = xsdFeature.getTargetNamespace();
    if (targetNamespace == null)
    {
      XSDSchema xsdSchema = xsdFeature.getSchema();
      targetNamespace = xsdSchema.getTargetNamespace();
    }
    return targetNamespace;
  }

  @Override
  public String getTargetNamespace()
  {
    // Unlike getXSDTargetNamespace, this reads only the schema content's schema, and returns null
    // when there is no schema content.
    XSDSchemaContent xsdSchemaContent = getXSDSchemaContent();
    if (xsdSchemaContent == null)
    {
      return null;
    }

    XSDSchema schema = xsdSchemaContent.getSchema();
    String targetNamespace = schema.getTargetNamespace();

    return targetNamespace;
  }

  /**
   * @return the node declaration of the container of this declaration's feature
   */
  INodeDeclaration getParent()
  {
    // The feature's container is adapted back to a content-model node, and the schema query maps
    // that node to its declaration.
    XSDFeature xsdFeature = getXSDFeature();
    XSDConcreteComponent container = xsdFeature.getContainer();

    CMNode parentCMNode = ContentModelUtils.getAdapter(container);
    INodeDeclaration parentNodeDeclaration = mXMLSchemaQuery.getNodeDeclaration(parentCMNode);
    return parentNodeDeclaration;
  }

}
