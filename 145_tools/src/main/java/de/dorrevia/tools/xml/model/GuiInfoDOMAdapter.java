/*
 * Turns one GUI configuration element, which may be absent, and its XSD element or attribute
 * declaration into the read-only GUI info an XML editor asks for: labels, tooltips, icons,
 * sections, editor ids and parameters, default values and tree behaviour. The constructor records
 * the node name, the target namespace and the element and complex flags, and then init runs three
 * steps in a fixed order. First, attributes and descendant elements are read into fields and a
 * string property map. Next, missing label patterns and the text data type get fallbacks. Last,
 * the final patterns are parsed into text resolvers. Getters later evaluate those resolvers
 * against the target namespace and an optional DOM context node, and fall back to the node name
 * where a label comes out blank. With no GUI element every setting takes its built-in default,
 * which is what getDefaultInstance produces and what isDefault reports.
 */
package de.dorrevia.tools.xml.model;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.AbstractXPathEvaluator;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.util.XSDUtils;
import de.dorrevia.tools.util.ElementValuesReaderCollection;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.config.ui.util.FilterScopeReader;
import de.dorrevia.tools.xml.text.ITextResolver;
import de.dorrevia.tools.xml.text.LabelTextParser;
import de.dorrevia.tools.xml.text.StringTextResolver;
import de.dorrevia.tools.xml.text.TextResolverManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDConcreteComponent;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDFeature;
import org.eclipse.xsd.XSDNamedComponent;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance serves whichever of the three GUI info views fits the declaration; mIsElement tells
 * elements from attributes, and mIsComplex tells complex nodes from simple ones.
 */
public class GuiInfoDOMAdapter implements INodeGuiInfo, IAttributeGuiInfo, IElementGuiInfo
{
    /**
     * MessageFormat treats the quoted braces as literal text, so a key such as "title.label"
     * becomes "${res:title.label}"; getDefaultLabel applies the key pattern below first, turning
     * "title" into "title.label".
     */
    private static final String DEFAULT_LABEL_PATTERN = "$'{'res:{0}'}'";
    private static final String DEFAULT_LABEL_PATTERN_KEY = "{0}.label";

    /**
     * Null for a default instance; isDefault tests exactly this.
     */
    private Element mGuiElement;

    /**
     * Shared by every resolver here, and it must be assigned before init, because filter scope
     * readers and editor params use it while loading.
     */
    private TextResolverManager mTextResolverManager;

    private boolean mIsElement;
    private boolean mIsComplex;

    /**
     * Parsed from "preffered-text-data-type" with the enum's valueOf, so the attribute must match
     * a constant name exactly; without the attribute it becomes TEXT in calculateDefaultValues.
     */
    private PrefferredTextDataType mPrefferedTextDataType;
    /**
     * Comes from the XSD component's name or its DOM "name" attribute; it is the last fallback for
     * labels and the base of tooltip resource keys.
     */
    private String mNodeName;

    /**
     * Null until setNodeDeclaration is called, and getDefaultLabel reads it.
     */
    private NodeDeclarationImpl mNodeDeclaration;

    private boolean mShowInTree = true;

    private String mSectionName = null;
    private ITextResolver mSectionNameTextResolver;

    /**
     * Each pattern below is paired with the resolver that initResolvers parses from it; getters
     * use the resolver, not the raw pattern.
     */
    private String mLabelPattern = null;
    private ITextResolver mLabelTextResolver;

    private String mEditorLabelPattern = null;
    private ITextResolver mEditorLabelTextResolver;

    private String mContextLabelPattern = null;
    private ITextResolver mContextLabelTextResolver;

    private String mCaptionPattern = null;
    private ITextResolver mCaptionTextResolver;

    private String mToolTipPattern = null;
    private ITextResolver mToolTipTextResolver;

    private String mDefaultValuePattern = null;
    private ITextResolver mDefaultValueTextResolver;

    private String mDefaultSectionForValuesPattern = null;
    private ITextResolver mDefaultSectionForValuesTextResolver;
    
    /**
     * Read from a descendant element, not an attribute.
     */
    private String mInitialValue = null;
    private String mSeparatorLine = null;
    private String mPosition = null;

    private String mXPathDefaultValueExpression;
    private ITextResolver mXPathDefaultValueTextResolver;
    /**
     * Holds every ";"-separated part of xpath-default in order; after loading,
     * mXPathDefaultValueExpression keeps only the first part.
     */
    private String[] mXPathDefaultValueExpressions;

    private String mSortOrderExpression;
    private ITextResolver mSortOrderExpressionResolver;

    private String mUniqueValueXPathExpression;

    private String mIconResource = null;
    private String mEditorId = null;
    private ITextResolver mIconResourceTextResolver;
    /**
     * Holds resolvers only for editor-param elements that had a node value, so their text can be
     * resolved again against a context node.
     */
    private Map<String, ITextResolver> mEditorParamValueResolverMap =
        new HashMap<String, ITextResolver>();
    /**
     * Holds only the resolved texts of editor params that have no items list; the keys of this map
     * are what getEditorParamNames returns.
     */
    private Map<String, String> mEditorParamValueMap =
        new HashMap<String, String>();
    /**
     * Collections.unmodifiableMap returns a view, so entries added later to mEditorParamValueMap
     * show up here, and callers cannot change them through it.
     */
    private Map<String, String> mUnmodifiableEditorParamValueMap =
        Collections.unmodifiableMap(mEditorParamValueMap);

    /**
     * Holds every named editor-param, whether or not it has items.
     */
    private Map<String, IEditorParam> mEditorParamMap = new HashMap<String, IEditorParam>();

    private int mSortOrder = 0;
    private boolean mRootExtensionElement;
    private boolean mShowAsParent;
    private boolean mMoveUpDownEnabled = false;
    /**
     * Null when there is no GUI element.
     */
    private ElementValuesReaderCollection<FilterScopeReader> mFilterScopeReaderCollection;
    private Boolean mGroupElementWithEqualDefinition;
    private String mHelpId;
    private String mNamespaceMapValue;
    private Map<String, String> mLocalNamespaceMap;
    /**
     * String settings reached through getProperty. They are seeded from DEFAULT_PROPERTIES,
     * overwritten by non-blank GUI attributes, and then overwritten again by values resolved
     * explicitly in loadGuiParameters.
     */
    private Map<String, String> mProperties = new HashMap<String, String>();
    private static final String FALSE_STRING = Boolean.FALSE.toString();
    private String mTargetNamespace;

    private String mShowChildNodesFromXPath;
    private ITextResolver mShowChildNodesXPathResolver;

    private String mJumpToNodeXPath;
    private ITextResolver mJumpToNodeXPathResolver;

    /**
     * Seeds for mProperties before any GUI attribute is read; for example, maxOccurs stays "-1"
     * when the GUI element does not set it.
     */
    private static final String[][] DEFAULT_PROPERTIES = new String[][]
    {
        { "removeWhenEmpty", "true" },
        { "maxOccurs", "-1" }
    };

    /**
     * aIsComplex decides both the default tree visibility and whether a default editor id is
     * derived from the XSD type.
     */
    public GuiInfoDOMAdapter(Element aGuiElement,
                             XSDConcreteComponent xsdComponent,
                             TextResolverManager aTextResolverManager,
                             boolean aIsComplex)
    {
        mGuiElement = aGuiElement;
        // Starts from the component's own DOM element; for element or attribute references, the
        // resolved declaration's element replaces it, so "name" and "type" are read from the
        // referenced declaration.
        Element aBaseXSDElement = xsdComponent.getElement();
        if (xsdComponent instanceof XSDElementDeclaration)
        {
            final XSDElementDeclaration elementDeclaration = (XSDElementDeclaration) xsdComponent;
            XSDElementDeclaration resolvedElementDeclaration = elementDeclaration.getResolvedElementDeclaration();
            // A resolved declaration without a DOM element keeps the component's own element.
            if (resolvedElementDeclaration != null && resolvedElementDeclaration.getElement() != null)
            {
                aBaseXSDElement = resolvedElementDeclaration.getElement();
            }
        }
        else if (xsdComponent instanceof XSDAttributeDeclaration)
        {
            final XSDAttributeDeclaration attrDeclaration = (XSDAttributeDeclaration) xsdComponent;
            XSDAttributeDeclaration resolvedAttrDeclaration = attrDeclaration.getResolvedAttributeDeclaration();
            if (resolvedAttrDeclaration != null && resolvedAttrDeclaration.getElement() != null)
            {
                aBaseXSDElement = resolvedAttrDeclaration.getElement();
            }
        }

        mTargetNamespace = XSDUtils.getTargetNamespace(xsdComponent);

        if (xsdComponent instanceof XSDNamedComponent)
        {
            mNodeName = ((XSDNamedComponent) xsdComponent).getName();
        }
        // Nameless components fall back to the DOM "name" attribute; both sources can leave the
        // name null.
        if (mNodeName == null && aBaseXSDElement != null)
        {
            mNodeName = aBaseXSDElement.getAttribute("name");
        }
        mTextResolverManager = aTextResolverManager;

        // Both flags must be set before init, because resolveShowInTree and resolveEditorId read
        // them.
        mIsElement = xsdComponent instanceof XSDElementDeclaration;
        mIsComplex = aIsComplex;

        init(aGuiElement, aBaseXSDElement);
    }

    /**
     * The order matters: calculateDefaultValues fills label patterns that loadGuiParameters left
     * empty, and initResolvers parses the final patterns, so changing the order would parse
     * patterns that are not yet set.
     */
    private void init(Element aGuiElement, Element aBaseXsdNode)
    {
        loadGuiParameters(aGuiElement, aBaseXsdNode);
        calculateDefaultValues();
        initResolvers();
    }

    /**
     * Each resolve helper returns its default when aGuiElement is null, so a default instance gets
     * every built-in value from here.
     */
    private void loadGuiParameters(final Element aGuiElement, final Element aBaseXsdNode)
    {
        for (String[] row : DEFAULT_PROPERTIES)
        {
            String propertyName = row[0];
            String defaultValue = row[1];
            setProperty(propertyName, defaultValue);
        }
        // Every non-blank attribute of the GUI element becomes a property under its own name, so
        // attributes without a dedicated field are still reachable through getProperty; blank ones
        // leave the seeded defaults in place.
        if (aGuiElement != null)
        {
            final NamedNodeMap attributes = aGuiElement.getAttributes();
            if (attributes != null)
            {
                final int attributeCount = attributes.getLength();
                for (int i = 0; i < attributeCount; i++)
                {
                    Attr item = (Attr) attributes.item(i);
                    String nodeName = item.getNodeName();
                    String value = item.getValue();
                    if (! StringUtilities.isEmptyWithIgnoreWhiteSpace(value))
                    {
                        setProperty(nodeName, value);
                    }
                }
            }
        }

        // Stored as a property first, because resolveShowInTree reads it back through
        // getPropertyBoolean.
        final boolean hiddenInTree = resolveAttributeBoolean(aGuiElement, "hiddenInTree", false);
        setProperty("hiddenInTree", hiddenInTree);

        if (hiddenInTree)
        {
            // A hidden node is never shown, whatever showInTree says.
            mShowInTree = false;
        }
        else
        {
            mShowInTree = resolveShowInTree(aGuiElement);
        }
        mSectionName = resolveAttributeValue(aGuiElement, "section", null);
        mLabelPattern = resolveAttributeValue(aGuiElement, "label", null);
        // editor-label and contextLabel default to the label attribute; when all three are
        // missing, calculateDefaultValues later replaces them with the generated resource token.
        mEditorLabelPattern = resolveAttributeValue(aGuiElement, "editor-label", mLabelPattern);
        mContextLabelPattern = resolveAttributeValue(aGuiElement, "contextLabel", mLabelPattern);
        mCaptionPattern = resolveAttributeValue(aGuiElement, "caption", null);

        mIconResource = resolveAttributeValue(aGuiElement, "icon", null);

        mHelpId = resolveAttributeValue(aGuiElement, "helpId", null);

        mDefaultSectionForValuesPattern = resolveAttributeValue(aGuiElement,
            "default-section-for-values", null);

        // Also stored as a property; the value is null when no id can be determined.
        mEditorId = resolveEditorId(aGuiElement, aBaseXsdNode);
        setProperty("editor-id", mEditorId);

        final String prefferedTextDataTypeStr = resolveAttributeValue(aGuiElement,
            "preffered-text-data-type", null);
        if (! StringUtilities.isEmptyWithIgnoreWhiteSpace(prefferedTextDataTypeStr))
        {
            // An unknown name makes valueOf throw IllegalArgumentException during construction.
            mPrefferedTextDataType = PrefferredTextDataType.valueOf(prefferedTextDataTypeStr);
        }
        mDefaultValuePattern = resolveAttributeValue(aGuiElement, "default-value", null);
        mInitialValue = resolveElementValue(aGuiElement, "initial-value", null);
        mXPathDefaultValueExpression = resolveAttributeValue(aGuiElement,
                                                             "xpath-default",
                                                             null);
        // Example: "a/b;../c" yields the array ["a/b", "../c"] and the single expression "a/b".
        // initResolvers wraps "a/b" for getDefaultValue, while getDefaultNode evaluates both
        // parts.
        if (! StringUtilities.isEmpty(mXPathDefaultValueExpression))
        {
            List<String> xPathDefaultValueExpressions = new ArrayList<String>();
            StringTokenizer stringTokenizer = new StringTokenizer(mXPathDefaultValueExpression, ";");
            while (stringTokenizer.hasMoreTokens())
            {
                String token = stringTokenizer.nextToken();
                xPathDefaultValueExpressions.add(token);
            }
            mXPathDefaultValueExpressions = xPathDefaultValueExpressions.toArray(
                new String[xPathDefaultValueExpressions.size()]);
            mXPathDefaultValueExpression = mXPathDefaultValueExpressions[0];
        }
        else
        {
            // An empty array rather than null, so the length test in getDefaultNode covers the
            // case with no expressions.
            mXPathDefaultValueExpressions = new String[0];
        }
        mSortOrderExpression = resolveAttributeValue(aGuiElement,
                                                     "sort-order-expression",
                                                     null);
        // The tooltip pattern comes from a descendant element; getToolTipText and
        // getToolTipHtmlText convert it to plain text or HTML.
        mToolTipPattern = resolveElementValue(aGuiElement, "tooltip", null);

        mRootExtensionElement = resolveAttributeBoolean(aGuiElement, "root-extension-element", false);
        mShowAsParent = resolveAttributeBoolean(aGuiElement, "showAsParent", Boolean.FALSE);
        mMoveUpDownEnabled = resolveAttributeBoolean(aGuiElement, "moveUpDownEnabled", Boolean.FALSE);
        mShowChildNodesFromXPath = resolveAttributeValue(aGuiElement, "show-ref-child-nodes-for", null);
        mJumpToNodeXPath = resolveAttributeValue(aGuiElement, "jump-target-node-ref", null);

        mSeparatorLine = resolveAttributeValue(aGuiElement, "separator-line", "none");
        mPosition = resolveAttributeValue(aGuiElement, "position", "0");

        // Grouping of equally defined elements is on unless the attribute says otherwise.
        mGroupElementWithEqualDefinition = resolveAttributeBoolean(
            aGuiElement, "group-same-type", true);

        // Filter scopes are the filterScope children of filterScopes children of the GUI element,
        // matched by local name so any namespace prefix works; the factory reads each one with the
        // shared resolver manager.
        if (aGuiElement != null)
        {
            FilterScopeReader.FilterScopeReaderFactory filterScopeReaderFactory =
                new FilterScopeReader.FilterScopeReaderFactory(mTextResolverManager);
            mFilterScopeReaderCollection = new ElementValuesReaderCollection<FilterScopeReader>(
                aGuiElement,
                "./*[local-name()='filterScopes']/*[local-name()='filterScope']",
                filterScopeReaderFactory);
        }
        else
        {
            mFilterScopeReaderCollection = null;
        }

        mUniqueValueXPathExpression = resolveAttributeValue(aGuiElement,
                                                            "unique-name-xpath",
                                                            null);
        // Stored even when absent, so getProperty then returns null for this name.
        final String fixDocumentWhen = resolveAttributeValue(aGuiElement,
            "fixNamespaceWhen", null);
        setProperty("fixNamespaceWhen", fixDocumentWhen);

        // canRemove defaults to "false" and minOccursAfterRemove to "0". removeWhenEmpty is
        // resolved again here with the default true, and setNodeDeclaration may switch it off
        // later for required declarations.
        final String canRemove = resolveAttributeValue(aGuiElement,
            "canRemove",
            FALSE_STRING);
        setProperty("canRemove", canRemove);
        final String minOccursAfterRemove = resolveAttributeValue(aGuiElement,
            "minOccursAfterRemove", "0");
        setProperty("minOccursAfterRemove", minOccursAfterRemove);
        final Boolean removeWhenEmpty = resolveAttributeBoolean(aGuiElement,
            "removeWhenEmpty", Boolean.TRUE);
        setProperty("removeWhenEmpty", removeWhenEmpty);

        // StringUtilities.tokenizeValues splits the value on ";" into a map; mLocalNamespaceMap
        // stays null when the attribute is absent or empty.
        mNamespaceMapValue = resolveAttributeValue(aGuiElement, "namespace-map", null);
        if (! StringUtilities.isEmpty(mNamespaceMapValue))
        {
            mLocalNamespaceMap = StringUtilities.tokenizeValues(mNamespaceMapValue, ";");
        }

        initEditorParams(aGuiElement);

    }

    /**
     * Only fills gaps. A blank label pattern becomes a "res" token for the node name, blank editor
     * and context patterns copy the label pattern, and a missing text data type becomes TEXT.
     */
    private void calculateDefaultValues()
    {
        final String nodeName = getNodeName();

        if (StringUtilities.isEmptyWithIgnoreWhiteSpace(mLabelPattern))
        {
            final String defaultLabelPattern = LabelTextParser.createToken("res", nodeName);
            mLabelPattern = defaultLabelPattern;
        }

        if (StringUtilities.isEmptyWithIgnoreWhiteSpace(mEditorLabelPattern))
        {
            mEditorLabelPattern = mLabelPattern;
        }

        if (StringUtilities.isEmptyWithIgnoreWhiteSpace(mContextLabelPattern))
        {
            mContextLabelPattern = mLabelPattern;
        }

        if (mPrefferedTextDataType == null)
        {
            mPrefferedTextDataType = PrefferredTextDataType.TEXT;
        }
    }

    /**
     * Builds an instance with no GUI element, so every setting takes its default; the complex flag
     * comes from the content model node and decides the defaults for tree visibility and editor
     * id.
     */
    public static GuiInfoDOMAdapter getDefaultInstance(CMNode cmNode,
                                                       XSDFeature xsdFeature,
                                                       TextResolverManager textResolverManager)
    {
        final boolean complexNode = ContentModelUtils.isComplexNode(cmNode);

        GuiInfoDOMAdapter guiInfoDOMAdapter =
            new GuiInfoDOMAdapter(null, xsdFeature, textResolverManager, complexNode);
        return guiInfoDOMAdapter;
    }

    /**
     * Parses each final pattern once. When the context or editor label pattern equals the label
     * pattern, that resolver is the same object as the plain label resolver, so no second parse is
     * done.
     */
    private void initResolvers()
    {
        mLabelTextResolver = mTextResolverManager.parseLabelExpression(mLabelPattern);

        if (mContextLabelPattern != null && ! mContextLabelPattern.equals(mLabelPattern))
        {
            mContextLabelTextResolver =
                mTextResolverManager.parseLabelExpression(mContextLabelPattern);
        }
        else
        {
            mContextLabelTextResolver = mLabelTextResolver;
        }

        if (mEditorLabelPattern != null && ! mEditorLabelPattern.equals(mLabelPattern))
        {
            mEditorLabelTextResolver =
                mTextResolverManager.parseLabelExpression(mEditorLabelPattern);
        }
        else
        {
            mEditorLabelTextResolver = mLabelTextResolver;
        }

        mShowChildNodesXPathResolver =
            mTextResolverManager.parseLabelExpression(mShowChildNodesFromXPath);
        mJumpToNodeXPathResolver =
            mTextResolverManager.parseLabelExpression(mJumpToNodeXPath);

        mCaptionTextResolver = mTextResolverManager.parseLabelExpression(mCaptionPattern);
        mSectionNameTextResolver = mTextResolverManager.parseLabelExpression(mSectionName);
        mDefaultSectionForValuesTextResolver =
            mTextResolverManager.parseLabelExpression(mDefaultSectionForValuesPattern);
        mIconResourceTextResolver = mTextResolverManager.parseLabelExpression(mIconResource);

        mDefaultValueTextResolver = mTextResolverManager.parseLabelExpression(mDefaultValuePattern);
        // The first xpath-default part is wrapped as an "xpath" token so the manager parses it
        // like any label expression. Without xpath-default the resolver stays null, and
        // getDefaultValue falls through to default-value.
        if (mXPathDefaultValueExpression != null)
        {
            final String xpathTextResolverExpression =
                LabelTextParser.createToken("xpath", mXPathDefaultValueExpression);
            mXPathDefaultValueTextResolver =
                mTextResolverManager.parseLabelExpression(xpathTextResolverExpression);
        }
        else
        {
            mXPathDefaultValueTextResolver = null;
        }

        // Without a sort-order-expression the resolver is null, and getSortOrderValue returns
        // null.
        if (mSortOrderExpression != null)
        {
            mSortOrderExpressionResolver =
                mTextResolverManager.parseLabelExpression(mSortOrderExpression);
        }
        else
        {
            mSortOrderExpressionResolver = null;
        }

    }

    private String getNodeName()
    {
        return mNodeName;
    }

    /**
     * Decides tree visibility. Hidden nodes and attributes are never shown, an explicit showInTree
     * value shows the node only when it is "true", and with no value only complex elements are
     * shown, through defaultShowInTree.
     */
    private boolean resolveShowInTree(Element aGuiElement)
    {
        final boolean hiddenInTree = getPropertyBoolean("hiddenInTree");
        if (hiddenInTree)
        {
            return false;
        }
        if (! mIsElement)
        {
            // attributes are never shown in the tree
            return false;
        }

        String retVal = resolveAttributeValue(aGuiElement, "showInTree", null);

        if (retVal == null)
        {
            return defaultShowInTree();
        }
        // The comparison is case-sensitive, so "TRUE" counts as false here.
        if (retVal.equals("true"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private String resolveAttributeValue(Element aGuiElement, String attributeName,
        String aDefaultValue)
    {
        if (aGuiElement == null)
        {
            return aDefaultValue;
        }
        return DOMUtils.getAttributeValue(aGuiElement, attributeName, aDefaultValue);
    }

    /**
     * With no GUI element the default is returned unchanged. Otherwise the attribute text is
     * parsed with Boolean.valueOf, so only "true" in any letter case gives true and any other text
     * gives false. aDefaultValue must not be null when a GUI element is given, because its
     * toString is taken.
     */
    private Boolean resolveAttributeBoolean(Element aGuiElement, String attributeName,
        Boolean aDefaultValue)
    {
        if (aGuiElement == null)
        {
            return aDefaultValue;
        }
        final String strValue = DOMUtils.getAttributeValue(aGuiElement, attributeName,
                                                           aDefaultValue.toString());
        if (strValue == null)
        {
            return null;
        }
        return Boolean.valueOf(strValue);
    }

    /**
     * Complex nodes appear in the tree by default and simple ones do not; subclasses can override
     * this.
     */
    protected boolean defaultShowInTree()
    {
        return mIsComplex;
    }

    /**
     * Finds the first descendant at any depth whose local name matches, ignoring namespaces, and
     * returns its node value. It returns the default when there is no such descendant or its value
     * is null.
     */
    private String resolveElementValue(Element aElement, String aChildElementName,
        String defaultValue)
    {
        if (aElement == null)
        {
            return defaultValue;
        }
        String xPathExpression = ".//*[local-name()='" + aChildElementName + "']";
        final Node node = DOMUtils.evaluateXPathAsNode(xPathExpression, aElement);
        String nodeValue;
        if (node != null)
        {
            nodeValue = DOMUtils.getNodeValue(node);
        }
        else
        {
            nodeValue = null;
        }

        if (nodeValue == null)
        {
            nodeValue = defaultValue;
        }
        return nodeValue;
    }

    /**
     * Each direct child element named editor-param with a non-blank name attribute becomes an
     * EditorParam; a later param with the same name replaces the earlier one in every map.
     */
    private void initEditorParams(Element aElement)
    {
        if (aElement == null)
        {
            return;
        }

        final NodeList childNodes = aElement.getChildNodes();
        final int length = childNodes.getLength();
        if (length == 0)
        {
            return;
        }

        int childCount = childNodes.getLength();
        for (int i = 0; i < childCount; i++)
        {
            String paramName;
            final Node node = childNodes.item(i);
            final String nodeName = node.getLocalName();
            final short nodeType = node.getNodeType();
            if (Node.ELEMENT_NODE == nodeType)
            {
                Element element = (Element) node;
                if (nodeName.equals("editor-param"))
                {
                    paramName = element.getAttribute("name");
                    if (! StringUtilities.isEmptyWithIgnoreWhiteSpace(paramName))
                    {
                        final String nodeValue = DOMUtils.getNodeValue(node);
                        // Keeping the raw text as a resolver lets getEditorParamValue resolve it
                        // again against a context node; a param without text gets no resolver, and
                        // resolveText turns its value into "".
                        if (nodeValue != null)
                        {
                            final ITextResolver textResolver =
                                mTextResolverManager.parseLabelExpression(nodeValue);
                            mEditorParamValueResolverMap.put(paramName, textResolver);
                        }
                        final String resolvedText = resolveText(nodeValue);

                        List<Element> nodeItemList = DOMUtils.getChildElements(element, "items");

                        EditorParam editorParam;

                        // With an items child, only the first items element is used. Each item
                        // keeps its resolved and raw text plus all its attributes under
                        // lower-cased names, and such params are not added to the plain value map.
                        if (! nodeItemList.isEmpty())
                        {
                            Element itemsNode = nodeItemList.get(0);
                            List<Element> itemElements = DOMUtils.getChildElements(itemsNode, "item");
                            int size = itemElements.size();
                            EditorParamValueItem[] items = new EditorParamValueItem[size];
                            int sizej = size;
                            for (int j = 0; j < sizej; j++)
                            {
                                Element itemNode = itemElements.get(j);

                                String itemNodeValue = DOMUtils.getNodeValue(itemNode);
                                String resolvedItemNodeValue = resolveText(itemNodeValue);
                                EditorParamValueItem item =
                                    new EditorParamValueItem(
                                        resolvedItemNodeValue,
                                        itemNodeValue);
                                NamedNodeMap attributes = itemNode.getAttributes();
                                int attributeCount = attributes.getLength();
                                for (int k = 0; k < attributeCount; k++)
                                {
                                    Attr attr = (Attr) attributes.item(k);
                                    String attrName = attr.getName();
                                    item.addAttribute(attrName, attr.getNodeValue());
                                }
                                items[j] = item;
                            }

                            editorParam = new EditorParam(items);
                        }
                        else
                        {
                            mEditorParamValueMap.put(paramName, resolvedText);

                            editorParam = new EditorParam(nodeValue, resolvedText);
                        }
                        mEditorParamMap.put(paramName, editorParam);

                        // Every attribute except name, compared without regard to case, becomes a
                        // setting; for example, an editor-param with name "x" and Width "80" gets
                        // the setting "width" = "80".
                        final NamedNodeMap attributes = element.getAttributes();
                        final int attributeCount = attributes.getLength();
                        for (int j = 0; j < attributeCount; j++)
                        {
                            Attr attr = (Attr) attributes.item(j);
                            final String attrName = attr.getName();
                            if (! "name".equalsIgnoreCase(attr.getNodeName()))
                            {
                                editorParam.addSetting(attrName, attr.getNodeValue());
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Resolves without a context node; null text gives "" rather than null.
     */
    public String resolveText(String text)
    {
        return resolveText(text, null);
    }

    /**
     * Passes the target namespace and the optional context node to the manager; null text
     * short-cuts to "" without calling it.
     */
    private String resolveText(String text, Node context)
    {
        final String resolvedText;
        if (text == null)
        {
            resolvedText = "";
        }
        else
        {
            resolvedText = mTextResolverManager.resolveText(text, mTargetNamespace, context);
        }
        return resolvedText;
    }

    /**
     * With a context node the context label resolver is used, otherwise the plain label resolver.
     * A blank result falls back to the node name, so a node named "title" whose label resolves to
     * nothing shows "title".
     */
    public String getLabel(Node aContextNode)
    {
        final ITextResolver textResolver;
        if (aContextNode != null)
        {
            textResolver = mContextLabelTextResolver;
        }
        else
        {
            textResolver = mLabelTextResolver;
        }

        String result = resolveResourceText(textResolver, aContextNode);
        if (result == null || StringUtilities.isEmptyWithIgnoreWhiteSpace(result))
        {
            result = getNodeName();
        }
        return result;
    }

    public boolean isShowInTree()
    {
        return mShowInTree;
    }

    /**
     * Both tooltip getters share the cached tooltip text and differ only in the XMLEditorUtils
     * conversion they apply.
     */
    public String getToolTipText(Node aContextNode)
    {
        final String toolTipText = _getToolTipText(aContextNode);
        final String result = XMLEditorUtils.toPlainText(toolTipText);
        return result;
    }

    public String getToolTipHtmlText(Node aContextNode)
    {
        final String toolTipText = _getToolTipText(aContextNode);
        final String result = XMLEditorUtils.toHtmlText(toolTipText);
        return result;
    }

    /**
     * Builds the tooltip resolver on first use and caches it. Without a tooltip pattern, the
     * resource key is the node name plus ".hint", for example "title.hint", looked up in the
     * bundle for the target namespace. A missing text yields a fixed empty resolver, so the lookup
     * is not repeated. The result is never null.
     */
    private String _getToolTipText(Node aContextNode)
    {
        if (mToolTipTextResolver == null)
        {
            if (StringUtilities.isEmptyWithIgnoreWhiteSpace(mToolTipPattern))
            {
                final String nodeName = getNodeName();
                final String resourceKey = nodeName + ".hint";
                final String tooltipText = mTextResolverManager.getResourceBundleText(
                    resourceKey,
                    false,
                    mTargetNamespace);
                if (tooltipText != null)
                {
                    mToolTipTextResolver = new StringTextResolver(tooltipText);
                }
                else
                {
                    mToolTipTextResolver = new StringTextResolver("");
                }
            }
            else
            {
                mToolTipTextResolver = mTextResolverManager.parseLabelExpression(mToolTipPattern);
            }
        }
        String result = resolveResourceText(mToolTipTextResolver, aContextNode);
        if (result == null)
        {
            result = "";
        }
        return result;
    }

    /**
     * Returns null when no resolver was built; otherwise resolves against the given context node.
     */
    public String getIconResource(Node aContextNode)
    {
        if (mIconResourceTextResolver == null)
        {
            return null;
        }
        final String resolvedText = resolveResourceText(mIconResourceTextResolver, aContextNode);
        return resolvedText;
    }

    /**
     * Resolved without a context node, so the section cannot depend on document content.
     */
    public String getSectionName()
    {
        if (mSectionNameTextResolver == null)
        {
            return null;
        }
        final String resolvedText = resolveResourceText(mSectionNameTextResolver, null);
        return resolvedText;
    }

    public String getEditorId()
    {
        return mEditorId;
    }

    /**
     * An explicit editor-id wins. Otherwise attributes and simple elements derive an id from their
     * XSD type, and complex elements get null.
     */
    private String resolveEditorId(Element aGuiElement, Element aBaseXsdNode)
    {
        String editorId = resolveAttributeValue(aGuiElement, "editor-id", null);
        if (editorId != null)
        {
            return editorId;
        }
        if (! isElement() || ! mIsComplex)
        {
            editorId = resolveDefaultEditorId(aBaseXsdNode);
        }
        return editorId;
    }

    /**
     * Drops any namespace prefix from the type attribute, so "xs:date" gives "date"; a declaration
     * without a type attribute gives null.
     */
    private String resolveDefaultEditorId(Element aBaseXsdNode)
    {
        String attributeValue = DOMUtils.getAttributeValue(aBaseXsdNode, "type", null);
        if (attributeValue == null)
        {
            return null;
        }
        int colonIndex = attributeValue.indexOf(':');
        if (colonIndex >= 0)
        {
            attributeValue = attributeValue.substring(colonIndex + 1);
        }
        return attributeValue;
    }

    /**
     * Lists only params stored with a plain value, not those defined by an items list.
     */
    public String[] getEditorParamNames()
    {
        final String[] array = mEditorParamValueMap.keySet().toArray(
            new String[mEditorParamValueMap.size()]);
        return array;
    }

    /**
     * An empty resolved value is reported as null.
     */
    public String getEditorParamValue(String paramName)
    {
        final String paramValue = mEditorParamValueMap.get(paramName);
        if (StringUtilities.isEmpty(paramValue))
        {
            return null;
        }
        return paramValue;
    }

    /**
     * Returns a resolved editor param value.
     * 
     * @param aParamName name of the param value
     * @param contextNode If the context node is null, the default value is returned.
     */
    public String getEditorParamValue(String aParamName, Node contextNode)
    {
        // Resolves against the context node only when a resolver was stored for the param;
        // otherwise it returns the value resolved at load time, which is null for params defined
        // by items.
        if (contextNode != null && mEditorParamValueResolverMap.containsKey(aParamName))
        {
            final ITextResolver textResolver = mEditorParamValueResolverMap.get(aParamName);
            return resolveResourceText(textResolver, contextNode);
        }
        return getEditorParamValue(aParamName);
    }

    public IEditorParam getEditorParam(String paramName)
    {
        return mEditorParamMap.get(paramName);
    }

    public Map<String, String> getEditorParamValues()
    {
        return mUnmodifiableEditorParamValueMap;
    }

    /**
     * Like the section name, the caption is resolved without a context node and is null when no
     * resolver was built.
     */
    public String getCaption()
    {
        if (mCaptionTextResolver == null)
        {
            return null;
        }
        final String resolvedText = resolveResourceText(mCaptionTextResolver, null);
        return resolvedText;
    }

    public PrefferredTextDataType getPrefferedTextDataType()
    {
        return mPrefferedTextDataType;
    }

    /**
     * Uses the same fallback to the node name as getLabel, but always through the editor label
     * resolver, whether or not a context node is given.
     */
    public String getEditorLabel(Node contextNode)
    {
        final ITextResolver textResolver = mEditorLabelTextResolver;
        String result = resolveResourceText(textResolver, contextNode);
        if (result == null || StringUtilities.isEmptyWithIgnoreWhiteSpace(result))
        {
            result = getNodeName();
        }
        return result;
    }

    /**
     * xpath-default takes precedence over default-value. An empty xpath result becomes null, while
     * a default-value result is returned unchanged; with neither configured the result is null.
     */
    public String getDefaultValue(Node contextNode)
    {
        if (mXPathDefaultValueTextResolver != null)
        {
            final String resolvedText = resolveResourceText(mXPathDefaultValueTextResolver,
                                                            contextNode);
            if ("".equals(resolvedText))
            {
                return null;
            }
            return resolvedText;
        }
        else if (mDefaultValueTextResolver != null)
        {
            final String resolvedText = resolveResourceText(mDefaultValueTextResolver, contextNode);
            return resolvedText;
        }
        return null;
    }

    public boolean isElement()
    {
        return mIsElement;
    }

    public String getDefaultValuePattern()
    {
        return mDefaultValuePattern;
    }

    public int getSortOrder()
    {
        return mSortOrder;
    }

    public boolean isRootExtensionElement()
    {
        return mRootExtensionElement;
    }

    public boolean isShowAsParent()
    {
        return mShowAsParent;
    }

    public boolean isMoveUpDownEnabled()
    {
        return mMoveUpDownEnabled;
    }

    public Element getGuiElement()
    {
        return mGuiElement;
    }

    public FilterScopeReader getFilterScope(String key)
    {
        if (mFilterScopeReaderCollection == null)
        {
            return null;
        }
        return mFilterScopeReaderCollection.get(key);
    }

    public String getSortOrderValue(Node aNode)
    {
        if (mSortOrderExpressionResolver == null)
        {
            return null;
        }
        final String result = resolveResourceText(mSortOrderExpressionResolver, aNode);
        return result;
    }

    public String getUniqueNameXPath()
    {
        return mUniqueValueXPathExpression;
    }

    public String getInitialValue()
    {
        return mInitialValue;
    }

    public String getSeparatorLine()
    {
        return mSeparatorLine;
    }

    public String getPosition()
    {
        return mPosition;
    }

    @Override
    public String toString()
    {
        return "GuiInfoDOMAdapter(nodeName: \"" + mNodeName + "\")";
    }

    public boolean isGroupElementWithEqualDefinition()
    {
        return mGroupElementWithEqualDefinition;
    }

    /**
     * A null value is stored as null.
     */
    private void setProperty(String propertyName, String propertyValue)
    {
        mProperties.put(propertyName, propertyValue);
    }

    private void setProperty(String propertyName, Boolean propertyValue)
    {
        // A null Boolean is stored as "false".
        final String strValue = propertyValue != null ? propertyValue.toString() : FALSE_STRING;
        mProperties.put(propertyName, strValue);
    }

    public String getProperty(String propertyName)
    {
        final String result = mProperties.get(propertyName);
        return result;
    }

    /**
     * Parses with Boolean.valueOf, so an absent property, or anything but "true" in any letter
     * case, gives false.
     */
    public boolean getPropertyBoolean(String propertyName)
    {
        final String property = getProperty(propertyName);
        final Boolean parsedValue = Boolean.valueOf(property);
        if (parsedValue == null)
        {
            return false;
        }
        final boolean result = parsedValue.booleanValue();
        return result;
    }

    /**
     * The property must hold a decimal integer, such as the seeded "-1" for maxOccurs; otherwise
     * Integer.valueOf throws NumberFormatException.
     */
    public int getPropertyInteger(String propertyName)
    {
        final String property = getProperty(propertyName);
        final Integer parsedValue = Integer.valueOf(property);
        if (parsedValue == null)
        {
            return 0;
        }
        final int result = parsedValue.intValue();
        return result;
    }

    /**
     * Evaluates each xpath-default part against the context node and collects the nodes found, in
     * expression order. A part that finds the context node itself adds nothing and discards the
     * nodes collected so far, though later parts can add again. Returns null when nothing is
     * collected or no expressions exist.
     */
    public List<Node> getDefaultNode(Node contextNode)
    {
        if (mXPathDefaultValueExpressions != null && mXPathDefaultValueExpressions.length != 0)
        {
            List<Node> result = null;
            int expressionCount = mXPathDefaultValueExpressions.length;
            for (int i = 0; i < expressionCount; i++)
            {
                String xpath = mXPathDefaultValueExpressions[i];
                final AbstractXPathEvaluator xPathEvaluator = XMLEditorUtils.getXPathEvaluator();
                Node node = xPathEvaluator.evaluateXPathAsNode(xpath, contextNode);
                if (node != null && ! node.equals(contextNode))
                {
                    if (result == null)
                    {
                        result = new ArrayList<Node>();
                    }
                    result.add(node);
                }
                else if (node != null && node.equals(contextNode) && result != null)
                {
                    result = null;
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Non-static, so resolve can use the enclosing adapter's resolver manager and target
     * namespace. Each param is built either from a plain value (original and resolved text) or
     * from an items array, and settings are looked up without regard to case.
     */
    private class EditorParam implements IEditorParam
    {
        private String mOriginalText;

        private String mResolvedValue;

        private HashMap<String, String> mSettingMap;

        private IEditorParamValueItem[] mItems;

        public EditorParam(String originalText, String resolvedValue)
        {

            mOriginalText = originalText;
            mResolvedValue = resolvedValue;
        }

        public EditorParam(IEditorParamValueItem[] items)
        {
            // A param built from items has no single value, so both texts stay null.
            mItems = items;
            mOriginalText = null;
            mResolvedValue = null;
        }

        public String getValue()
        {
            return mResolvedValue;
        }

        public String getOriginalText()
        {
            return mOriginalText;
        }

        /**
         * Setting names are lower-cased on both store and lookup, so "Width" and "width" address
         * the same entry.
         */
        private String getParamName(String paramName)
        {
            if (paramName == null)
            {
                return null;
            }
            return paramName.toLowerCase();
        }

        public String getSetting(String name)
        {
            name = getParamName(name);
            if (mSettingMap == null || ! mSettingMap.containsKey(name) || StringUtilities.isEmpty(name))
            {
                return null;
            }
            return mSettingMap.get(name);
        }

        public String resolve(String text, Node contextNode)
        {
            return resolveText(text, contextNode);
        }

        private void addSetting(String name, String value)
        {
            if (mSettingMap == null)
            {
                mSettingMap = new HashMap<String, String>();
            }
            // Settings with an empty name are ignored.
            if (StringUtilities.isEmpty(name))
            {
                return;
            }
            final String key = getParamName(name);
            mSettingMap.put(key, value);
        }

        public IEditorParamValueItem[] getValueItems()
        {
            return mItems;
        }
    }

    /**
     * One entry of an editor param's items list: the resolved value, the raw text, and the
     * attributes stored under lower-cased names for lookup without regard to case.
     */
    private static class EditorParamValueItem implements IEditorParamValueItem
    {
        private Map<String, String> mAttributes = new HashMap<String, String>();

        private String mValue;

        private String mOriginalText;

        public EditorParamValueItem(String value, String originalText)
        {
            mValue = value;
            mOriginalText = originalText;
        }

        private void addAttribute(String name, String value)
        {
            if (mAttributes == null)
            {
                mAttributes = new HashMap<String, String>();
            }
            if (StringUtilities.isEmpty(name))
            {
                return;
            }
            final String key = getParamName(name);
            mAttributes.put(key, value);
        }

        private String getParamName(String paramName)
        {
            if (paramName == null)
            {
                return null;
            }
            return paramName.toLowerCase();
        }

        public String getAttribute(String name)
        {
            name = getParamName(name);
            return mAttributes.get(name);
        }

        public String getValue()
        {
            return mValue;
        }

        public String getOriginalText()
        {
            return mOriginalText;
        }
    }

    /**
     * A two-stage lookup: the pattern is first resolved against the context node into an XPath
     * string, which is then evaluated from that same context node. Returns null when no
     * show-ref-child-nodes-for attribute was given.
     */
    public Node getNodeRefForChildNodes(Node aContextNode)
    {
        if (mShowChildNodesFromXPath == null)
        {
            return null;
        }
        final String refXPath = resolveResourceText(mShowChildNodesXPathResolver, aContextNode);
        final AbstractXPathEvaluator xPathEvaluator = XMLEditorUtils.getXPathEvaluator();
        return xPathEvaluator.evaluateXPathAsNode(refXPath, aContextNode);
    }

    /**
     * The same two-stage evaluation as getNodeRefForChildNodes, using jump-target-node-ref.
     */
    public Node getJumpToNode(Node aContextNode)
    {
        if (mJumpToNodeXPath == null)
        {
            return null;
        }
        final String refXPath = resolveResourceText(mJumpToNodeXPathResolver, aContextNode);
        final AbstractXPathEvaluator xPathEvaluator = XMLEditorUtils.getXPathEvaluator();
        return xPathEvaluator.evaluateXPathAsNode(refXPath, aContextNode);
    }

    /**
     * True only for instances without a GUI element, such as those from getDefaultInstance.
     */
    public boolean isDefault()
    {
        if (getGuiElement() == null)
        {
            return true;
        }
        return false;
    }

    /**
     * Builds the resource key from the declaration name, prefixed by the owner element name for
     * attributes; owner "page" and attribute "size" give the key "page.size.label" and the
     * expression "${res:page.size.label}". If resolution gives null or just the key, the plain
     * label is used instead. setNodeDeclaration must have been called first.
     */
    public String getDefaultLabel(String ownerElementName)
    {
        String result = null;
        String nodeName = null;

        if (mNodeDeclaration instanceof IAttributeDeclaration)
        {
            nodeName = ownerElementName + "." + mNodeDeclaration.getName();
        }
        else
        {
            nodeName = mNodeDeclaration.getName();
        }
        String key = MessageFormat.format(DEFAULT_LABEL_PATTERN_KEY, nodeName);
        String format = MessageFormat.format(DEFAULT_LABEL_PATTERN, key);
        result = resolveText(format);
        if (result == null || result.equals(key))
        {
            result = getLabel(null);
        }

        return result;
    }

    /**
     * Returns null when the attribute was not given; a blank resolved result becomes the node
     * name.
     */
    public String getDefaultSectionNameForValues(Node contextNode)
    {
        if (mDefaultSectionForValuesTextResolver == null)
        {
            return null;
        }
        String result = resolveResourceText(mDefaultSectionForValuesTextResolver, contextNode);
        if (StringUtilities.isEmptyWithIgnoreWhiteSpace(result))
        {
            result = getNodeName();
        }
        return result;
    }

    public String getHelpId()
    {
        return mHelpId;
    }

    /**
     * Every resolver call goes through here, so all texts are resolved in this declaration's
     * target namespace; the resolver must not be null.
     */
    private String resolveResourceText(ITextResolver textResolver, Node contextNode)
    {
        String result = textResolver.resolveText(mTargetNamespace, contextNode);
        return result;
    }

    public String getTargetNamespace()
    {
        return mTargetNamespace;
    }

    public Map<String, String> getNamespaceMap()
    {
        return mLocalNamespaceMap;
    }

    NodeDeclarationImpl getNodeDeclaration()
    {
        return mNodeDeclaration;
    }

    /**
     * Stores the declaration and, for a required one, turns removeWhenEmpty off even when the GUI
     * element set it to true.
     */
    void setNodeDeclaration(NodeDeclarationImpl nodeDeclaration)
    {
        mNodeDeclaration = nodeDeclaration;
        final boolean removeWhenEmpty = getPropertyBoolean("removeWhenEmpty");
        if (removeWhenEmpty)
        {
            final boolean required = mNodeDeclaration.isRequired();
            if (required)
            {
                setProperty("removeWhenEmpty", Boolean.FALSE);
            }
        }
    }

}
