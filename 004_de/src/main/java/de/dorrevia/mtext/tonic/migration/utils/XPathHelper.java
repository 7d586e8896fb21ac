/*
 * Evaluates XPath expressions against one fixed context node and returns typed results: node,
 * element, lists, boolean, number or string. Every public evaluate method funnels into
 * safeEvaluateXPath, which compiles the expression on each call and checks the result class.
 * compileOptimized chooses the path. An expression made only of slash-separated element names,
 * attribute names and text() is handled by SimpleXPathExpression, which walks the DOM directly.
 * Any other expression is compiled by the JDK XPath engine. Both paths resolve prefixes through
 * the same NamespaceContext, so an expression means the same thing either way. Callers get only
 * unchecked IllegalArgumentException for bad expressions or mismatched result types.
 */
package de.dorrevia.mtext.tonic.migration.utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XPathHelper
{
    /**
     * Each thread gets its own XPathFactory, because JAXP does not require factories to be
     * thread-safe. Each helper still creates its own XPath object.
     */
    private static final ThreadLocal<XPathFactory> mXPathFactoryThreadLocal = new ThreadLocal<XPathFactory>()
    {
        @Override
        protected XPathFactory initialValue()
        {
            return XPathFactory.newInstance();
        }
    };

    private final Node             mContextNode;
    private final NamespaceContext mNamespaceContext;
    private final XPath            mXPath;

    /**
     * The context node and namespace context are fixed for the helper's lifetime. Every expression
     * is evaluated relative to contextNode.
     */
    public XPathHelper(Node contextNode, NamespaceContext namespaceContext)
    {
        mContextNode = contextNode;
        mNamespaceContext = namespaceContext;
        mXPath = mXPathFactoryThreadLocal.get().newXPath();
        mXPath.setNamespaceContext(mNamespaceContext);
    }

    public Node evaluateNode(String xPathExpression)
    {
        // Returns null when nothing matches, on both the engine path and the simple path.
        return safeEvaluateXPath(xPathExpression, XPathConstants.NODE, Node.class);
    }

    public List<Node> evaluateListOfNodes(String xPathExpression)
    {
        NodeList xPathResult = safeEvaluateXPath(xPathExpression, XPathConstants.NODESET, NodeList.class);
        // The NODESET result is copied into a List that does not change when the document changes
        // later.
        return convertToList(xPathResult, Node.class, xPathExpression);
    }

    public Element evaluateElement(String xPathExpression)
    {
        // Throws IllegalArgumentException when the first match is not an element, for example
        // "a/@id" or "a/text()".
        return safeEvaluateXPath(xPathExpression, XPathConstants.NODE, Element.class);
    }

    public List<Element> evaluateListOfElements(String xPathExpression)
    {
        NodeList xPathResult = safeEvaluateXPath(xPathExpression, XPathConstants.NODESET, NodeList.class);
        // Fails as a whole if any matched item is not an Element, rather than silently filtering
        // it out.
        return convertToList(xPathResult, Element.class, xPathExpression);
    }

    public boolean evaluateBoolean(String xPathExpression)
    {
        // On the simple path the result is true when at least one node matched.
        return safeEvaluateXPath(xPathExpression, XPathConstants.BOOLEAN, Boolean.class);
    }

    public int evaluateInt(String xPathExpression)
    {
        // A missing value gives NaN, and Math.round(NaN) is 0, so this overload returns 0 when
        // nothing matches. Rounding is half-up: 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.round(evaluateDouble(xPathExpression));
    }

    public int evaluateInt(String xPathExpression, int defaultValue)
    {
        // The default replaces NaN before rounding, so an int default passes through unchanged.
        return (int) Math.round(evaluateDouble(xPathExpression, defaultValue));
    }

    public double evaluateDouble(String xPathExpression)
    {
        return safeEvaluateXPath(xPathExpression, XPathConstants.NUMBER, Double.class);
    }

    /**
     * Only NaN is replaced. A real result of 0 is returned as 0; for example, a missing "count"
     * node yields defaultValue.
     */
    public double evaluateDouble(String xPathExpression, double defaultValue)
    {
        Double xPathResult = safeEvaluateXPath(xPathExpression, XPathConstants.NUMBER, Double.class);
        if(Double.isNaN(xPathResult))
        {
            return defaultValue;
        }
        return xPathResult;
    }

    public String evaluateString(String xPathExpression)
    {
        // Returns the empty string when nothing matches.
        return safeEvaluateXPath(xPathExpression, XPathConstants.STRING, String.class);
    }

    public String evaluateString(String xPathExpression, String defaultValue)
    {
        String xPathResult = safeEvaluateXPath(xPathExpression, XPathConstants.STRING, String.class);
        if(!xPathResult.isEmpty())
        {
            return xPathResult;
        }
        return defaultValue;
    }

    /**
     * A null result passes through unchecked, which is the NODE case with no match. Any other
     * result of the wrong class, and any XPathExpressionException, becomes
     * IllegalArgumentException that names the expression.
     */
    private <C> C safeEvaluateXPath(String xPathExpression, QName xPathReturnType, Class<C> resultClass)
    {
        try
        {
            Object xPathResult = compileOptimized(xPathExpression).evaluate(mContextNode, xPathReturnType);
            if(xPathResult != null && !resultClass.isInstance(xPathResult))
            {
                throw new IllegalArgumentException(
                                String.format("The result of an XPath expression '%s' is not of class %s.",
                                              xPathExpression, resultClass.getSimpleName()));
            }
            return resultClass.cast(xPathResult);
        }
        catch(XPathExpressionException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The unchecked cast is guarded by the isInstance check just before it.
     */
    private <C extends Node> List<C> convertToList(NodeList nodeList, Class<C> itemClass, String debugXPathExpression)
    {
        List<C> result = new ArrayList<>();

        int length = nodeList.getLength();
        for(int i = 0; i < length; i++)
        {
            Node item = nodeList.item(i);
            if(!(itemClass.isInstance(item)))
            {
                throw new IllegalArgumentException(
                                String.format("The result of an XPath expression '%s' is not of class List<%s>. Found an item of %s.",
                                              debugXPathExpression, itemClass.getSimpleName(), item.getClass()));
            }
            result.add((C) item);
        }

        return result;
    }

    // Simple paths are evaluated directly on the DOM; everything else goes through the XPath engine.
    @SuppressFBWarnings("SECXPI")
    private XPathExpression compileOptimized(String xPathExpression) throws XPathExpressionException
    {
        // matches() requires the whole expression to fit the pattern. So "a/@id" takes the direct
        // path, while "/a", "a//b", "a[1]", ".." or "*" go to the engine.
        if(SimpleXPathExpression.PATTERN_SIMPLE_PATH.matcher(xPathExpression).matches())
        {
            return new SimpleXPathExpression(xPathExpression, mNamespaceContext);
        }

        return mXPath.compile(xPathExpression);
    }

    /**
     * Implements XPathExpression so that it can stand in for a compiled engine expression. It is
     * built only through compileOptimized.
     */
    @SuppressFBWarnings("SECRD")
    private static final class SimpleXPathExpression implements XPathExpression
    {
        /**
         * An identifier is a letter or underscore followed by letters, digits, '-', '_' or '.'.
         * "text" on its own is therefore a valid element name; only "text()" selects text nodes.
         */
        private static final String REGEX_IDENTIFIER = "[a-zA-Z_][a-zA-Z0-9\\-_\\.]*";

        /**
         * Group 1 captures the optional prefix and group 2 the local name. The attribute pattern
         * keeps its '@' outside any group, so the same two group indices serve both patterns.
         */
        private static final String REGEX_ELEMENT = "(?:(" + REGEX_IDENTIFIER + "):)?(" + REGEX_IDENTIFIER + ")";
        private static final Pattern PATTERN_ELEMENT = Pattern.compile(REGEX_ELEMENT);

        private static final String REGEX_ATTRIBUTE = "@(?:(" + REGEX_IDENTIFIER + "):)?(" + REGEX_IDENTIFIER + ")";
        private static final Pattern PATTERN_ATTRIBUTE = Pattern.compile(REGEX_ATTRIBUTE);

        private static final String REGEX_TEXT = "text\\(\\)";
        private static final Pattern PATTERN_TEXT = Pattern.compile(REGEX_TEXT);

        private static final String REGEX_SIMPLE_PATH_ITEM = "(?:" +
                REGEX_ELEMENT + "|" +
                REGEX_ATTRIBUTE + "|" +
                REGEX_TEXT + ")";

        /**
         * One or more items joined by single slashes. A leading, trailing or doubled slash fails
         * the match, so split("/") in parseXPath never sees an empty part.
         */
        private static final String REGEX_SIMPLE_PATH = REGEX_SIMPLE_PATH_ITEM +
                "(?:" +
                "\\/" +
                REGEX_SIMPLE_PATH_ITEM +
                ")*";
        private static final Pattern PATTERN_SIMPLE_PATH = Pattern.compile(REGEX_SIMPLE_PATH);

        private static final int GROUP_INDEX_PREFIX = 1;
        private static final int GROUP_INDEX_TAG_NAME = 2;

        /**
         * One entry per path step, in the order the steps appear in the expression.
         */
        private final List<SimpleXPathExpressionPart> mExpression;

        public SimpleXPathExpression(String xPathExpression, NamespaceContext namespaceContext)
        {
            this.mExpression = parseXPath(xPathExpression, namespaceContext);
        }

        /**
         * The results follow XPath conventions. NODE gives the first match or null. NODESET gives
         * all matches. BOOLEAN tells whether anything matched. NUMBER and STRING read the text
         * content of the first match, or give NaN and "" when there is none.
         */
        @Override
        public Object evaluate(Object item, QName returnType) throws XPathExpressionException
        {
            if(item == null)
            {
                throw new IllegalArgumentException("Illegal call of evaluate() - item must not be null.");
            }
            if(!(item instanceof Node))
            {
                throw new IllegalArgumentException("Illegal call of evaluate() - item must be Node.");
            }

            List<Node> nodes = doEvaluate((Node) item);
            if(Objects.equals(returnType, XPathConstants.NODE))
            {
                if(!nodes.isEmpty())
                {
                    return nodes.get(0);
                }
                return null;
            }
            if(Objects.equals(returnType, XPathConstants.NODESET))
            {
                // SimpleNodeList lets safeEvaluateXPath and convertToList treat this result like
                // an engine NodeList.
                return new SimpleNodeList(nodes);
            }
            if(Objects.equals(returnType, XPathConstants.BOOLEAN))
            {
                return !nodes.isEmpty();
            }
            if(Objects.equals(returnType, XPathConstants.NUMBER))
            {
                if(!nodes.isEmpty())
                {
                    return Double.parseDouble(nodes.get(0).getTextContent());
                }
                return Double.NaN;
            }
            if(Objects.equals(returnType, XPathConstants.STRING))
            {
                if(!nodes.isEmpty())
                {
                    return nodes.get(0).getTextContent();
                }
                return "";
            }

            throw new IllegalArgumentException("Unsupported return type.");
        }

        @Override
        public String evaluate(Object item) throws XPathExpressionException
        {
            // XPathHelper uses only evaluate(Object, QName), so the other overloads are never
            // reached.
            throw new IllegalStateException("This method should not be called.");
        }

        @Override
        public Object evaluate(InputSource source, QName returnType) throws XPathExpressionException
        {
            throw new IllegalStateException("This method should not be called.");
        }

        @Override
        public String evaluate(InputSource source) throws XPathExpressionException
        {
            throw new IllegalStateException("This method should not be called.");
        }

        private List<Node> doEvaluate(Node contextNode)
        {
            List<Node> candidates = Collections.singletonList(contextNode);
            for(SimpleXPathExpressionPart expressionPart : mExpression)
            {
                List<Node> acceptedChildren = new ArrayList<>();
                for(Node parent : candidates)
                {
                    if(expressionPart.mType == SimpleXPathExpressionPartType.ATTRIBUTE)
                    {
                        List<Node> attributeNodes = XMLUtils.getAttributeNodes(parent);
                        for(Node attributeNode : attributeNodes)
                        {
                            if(expressionPart.accepts(attributeNode))
                            {
                                acceptedChildren.add(attributeNode);
                            }
                        }
                    }
                    else
                    {
                        List<Node> childNodes = XMLUtils.getChildNodes(parent);
                        for(Node childNode : childNodes)
                        {
                            if(expressionPart.accepts(childNode))
                            {
                                acceptedChildren.add(childNode);
                            }
                        }
                    }
                }
                candidates = acceptedChildren;
            }

            return candidates;
        }

        private static List<SimpleXPathExpressionPart> parseXPath(String xPathExpression,
                                                                  NamespaceContext namespaceContext)
        {
            // No part is empty here, because PATTERN_SIMPLE_PATH was matched before construction.
            String[] rawExpressionParts = xPathExpression.split("/");
            List<SimpleXPathExpressionPart> parsedExpressionParts = new ArrayList<>();
            for(String rawExpressionPart : rawExpressionParts)
            {
                SimpleXPathExpressionPart parsedExpressionPart = new SimpleXPathExpressionPart();

                Matcher elementMatcher = PATTERN_ELEMENT.matcher(rawExpressionPart);
                Matcher attributeMatcher = PATTERN_ATTRIBUTE.matcher(rawExpressionPart);
                Matcher textMatcher = PATTERN_TEXT.matcher(rawExpressionPart);
                // "text()" fails the element pattern because of its parentheses, so the order of
                // these checks does not matter for it.
                if(elementMatcher.matches())
                {
                    parsedExpressionPart.mType = SimpleXPathExpressionPartType.ELEMENT;
                    String prefix = elementMatcher.group(GROUP_INDEX_PREFIX);
                    // The prefix, which is null for an unprefixed name, is resolved through the
                    // namespace context. Matching then compares namespace URIs, not prefixes.
                    parsedExpressionPart.mNamespaceURI = namespaceContext.getNamespaceURI(prefix);
                    parsedExpressionPart.mLocalName = elementMatcher.group(GROUP_INDEX_TAG_NAME);
                }
                else if(attributeMatcher.matches())
                {
                    parsedExpressionPart.mType = SimpleXPathExpressionPartType.ATTRIBUTE;
                    String prefix = attributeMatcher.group(GROUP_INDEX_PREFIX);
                    parsedExpressionPart.mNamespaceURI = namespaceContext.getNamespaceURI(prefix);
                    parsedExpressionPart.mLocalName = attributeMatcher.group(GROUP_INDEX_TAG_NAME);
                }
                else if(textMatcher.matches())
                {
                    parsedExpressionPart.mType = SimpleXPathExpressionPartType.TEXT;
                    // A text step keeps a null namespace, and its name matches the DOM node name
                    // "#text". CDATA nodes have a different node type, so text() does not select
                    // them.
                    parsedExpressionPart.mLocalName = "#text";
                }
                else
                {
                    throw new IllegalArgumentException("Not a simple XPath expession: " + xPathExpression);
                }

                parsedExpressionParts.add(parsedExpressionPart);
            }

            return parsedExpressionParts;
        }

        private static final class SimpleXPathExpressionPart
        {
            /**
             * Filled in by parseXPath and not changed afterwards.
             */
            public SimpleXPathExpressionPartType mType         = null;
            public String                        mNamespaceURI = null;
            public String                        mLocalName    = null;

            /**
             * All three tests must hold: node type, namespace URI and local name. Because the
             * local name is taken after the last colon, a document node "x:item" matches the
             * expression "p:item" when both prefixes map to the same URI.
             */
            public boolean accepts(Node node)
            {
                if(node.getNodeType() == mType.mNodeType &&
                        Objects.equals(node.getNamespaceURI(), mNamespaceURI) &&
                        Objects.equals(getNameWithoutNamespace(node), mLocalName))
                {
                    return true;
                }
                return false;
            }

            private static String getNameWithoutNamespace(Node node)
            {
                String name = node.getNodeName();
                int indexOfColon = name.lastIndexOf(':');
                if(indexOfColon >= 0)
                {
                    name = name.substring(indexOfColon + 1);
                }
                return name;
            }
        }

        /**
         * Maps each kind of step to the DOM node type constant that accepts compares against.
         */
        private enum SimpleXPathExpressionPartType
        {
            ELEMENT(Node.ELEMENT_NODE),
            ATTRIBUTE(Node.ATTRIBUTE_NODE),
            TEXT(Node.TEXT_NODE);

            public final short mNodeType;

            SimpleXPathExpressionPartType(short nodeType)
            {
                mNodeType = nodeType;
            }
        }

        /**
         * An ArrayList that also satisfies the NodeList interface, with item delegating to get and
         * getLength to size.
         */
        private static class SimpleNodeList extends ArrayList<Node> implements NodeList
        {
            public SimpleNodeList(Collection<? extends Node> src)
            {
                super(src);
            }

            @Override
            public Node item(int index)
            {
                return get(index);
            }

            @Override
            public int getLength()
            {
                return size();
            }
        }
    }
}
