package de.dorrevia.mtext.util.dom;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions with a factory supplied by the subclass and caches compiled
 * expressions per instance.
 */
public abstract class AbstractXPathEvaluator {
	/** The XPath factory to use. */
	private final XPathFactory mXPathFactory;

	/** Cache with XPathExpressions. */
	private Map<String, XPathExpression> mXPathExpressionCache =
		new WeakHashMap<String, XPathExpression>();

	/** Constructor. */
	public AbstractXPathEvaluator() {
		// This is called from the constructor before subclass fields are initialised. An override
		// must not rely on subclass instance state.
		mXPathFactory = newXPathFactory();
	}

	/**
	 * Get a new XPath factory object.
	 *
	 * @return New XPath factory object.
	 */
	protected abstract XPathFactory newXPathFactory();

	/**
	 * Get an XPathFactory to create new XPath objects with.
	 *
	 * @return XPath factory.
	 */
	public XPathFactory getXPathFactory() {
		return mXPathFactory;
	}

	/**
	 * Get an XPath evaluation interface.
	 *
	 * @return The XPath interface.
	 */
	public XPath getXPath() {
		// Each call creates a new XPath object, and none is shared between callers.
		return getXPathFactory().newXPath();
	}

	/**
	 * Evaluate the given XPath expression. This method is not thread-safe
	 * -- the caller has to check that only one thread is accessing this
	 * method at one time.
	 *
	 * @param expression The XPath expression to evaluate.
	 * @param baseNode The base node.
	 * @param returnType The requested return type -- has to be one of the
	 *     constant values defined in {@link javax.xml.xpath.XPathConstants}.
	 * @return The evaluated node value.
	 */
	public Object evaluateXPath(String expression, Node baseNode, QName returnType) {
		XPathExpression xpathExpression = getXPathExpression(expression);
		Object result;
		try {
			// The compiled expression comes from the shared cache, which is why this method is
			// documented as not thread-safe.
			result = xpathExpression.evaluate(baseNode, returnType);
		} catch (XPathExpressionException e) {
			// The checked exception is rethrown unchecked, with the expression in the message.
			throw new RuntimeException("bad XPath expression (" + expression + ").",
				e);
		}
		return result;
	}

	/** A very simple namespace resolution context. */
	private static class SimpleNamespaceContext implements NamespaceContext {
		/** Map containing the prefixes and namespaces as string. */
		private final Map<String, String> mPrefixNamespace;

		/**
		 * Constructor.
		 *
		 * @param prefixNamespace Map containing the prefixes and namespaces as string.
		 */
		public SimpleNamespaceContext(Map<String, String> prefixNamespace) {
			// The map is copied, so later changes to the caller's map do not affect this context.
			mPrefixNamespace = new HashMap<String, String>(prefixNamespace);
		}

		/** {@inheritDoc} */
		@Override
		public Iterator getPrefixes(String namespaceURI) {
			// Only prefix-to-URI lookup is supported. Reverse lookups throw.
			throw new UnsupportedOperationException();
		}

		/** {@inheritDoc} */
		@Override
		public String getPrefix(String namespaceURI) {
			throw new UnsupportedOperationException();
		}

		/** {@inheritDoc} */
		@Override
		public String getNamespaceURI(String prefix) {
			String namespace =  mPrefixNamespace.get(prefix);
			if (namespace != null) {
				return namespace;
			} else {
				// An unbound prefix throws, so evaluating an expression that uses it fails.
				throw new IllegalArgumentException(prefix);
			}
		}
	};

	/**
	 * Evaluate the given XPath expression. This method is not thread-safe
	 * -- the caller has to check that only one thread is accessing this
	 * method at one time.
	 *
	 * @param expression The XPath expression to evaluate.
	 * @param baseNode The base node.
	 * @param returnType The requested return type -- has to be one of the
	 *     constant values defined in {@link javax.xml.xpath.XPathConstants}.
	 * @param namespaceMap Namespaces to use -> map: key -> namespace prefix, value -> URI.
	 * @return The evaluated node value.
	 */
	@SuppressFBWarnings("SECXPI")
	public Object evaluateXPath(String expression, Node baseNode, QName returnType, Map<String, String> namespaceMap) {
		// This path skips the cache. The expression is compiled on every call with a fresh XPath
		// carrying this call's namespaces.
		XPath xpath = getXPath();
		xpath.setNamespaceContext(new SimpleNamespaceContext(namespaceMap));

		Object result;
		try {
			result = xpath.evaluate(expression, baseNode, returnType);
		} catch (XPathExpressionException e) {
			throw new RuntimeException("bad XPath expression (" + expression + ").",
				e);
		}
		return result;
	}

	/**
	 * Evaluate a list of nodes and return all node values as
	 * string array.
	 *
	 * @param xpathExpression The XPath expression to execute.
	 * @param baseNode The base node for the XPath expression.
	 * @return The evaluated node list.
	 */
	public String[] evaluateXPathAsStringsNodesValues(String xpathExpression, Node baseNode) {
		Node[] nodes = evaluateXPathAsNodes(xpathExpression, baseNode);
		String[] result = DOMUtils.getNodeValues(nodes);
		return result;
	}

	/**
	 * Evaluate an XPath expression.
	 *
	 * @param xpathExpression The expression to evaluate.
	 * @param baseNode The base node.
	 * @return The result.
	 */
	public Boolean evaluateXPathAsBoolean(String xpathExpression, Node baseNode) {
		Boolean retVal = (Boolean)evaluateXPath(
			xpathExpression, baseNode, XPathConstants.BOOLEAN);
		return retVal;
	}

	/**
	 * Evaluate an XPath expression.
	 *
	 * @param xpathExpression The expression to evaluate.
	 * @param baseNode The base node.
	 * @return The result.
	 */
	public Number evaluateXPathAsNumber(String xpathExpression, Node baseNode) {
		Number retVal = (Number)evaluateXPath(
			xpathExpression, baseNode, XPathConstants.NUMBER);
		return retVal;
	}

	/**
	 * Evaluate an XPath expression.
	 *
	 * @param xpathExpression The expression to evaluate.
	 * @param baseNode The base node.
	 * @return The result.
	 */
	public Node evaluateXPathAsNode(String xpathExpression, Node baseNode) {
		Node retVal = (Node)evaluateXPath(
			xpathExpression, baseNode, XPathConstants.NODE);
		return retVal;
	}

	/**
	 * Evaluate an XPath expression.
	 *
	 * @param xpathExpression The expression to evaluate.
	 * @param baseNode The base node.
	 * @return The result.
	 */
	public Node[] evaluateXPathAsNodes(String xpathExpression, Node baseNode) {
		NodeList nodeList = (NodeList)evaluateXPath(
			xpathExpression, baseNode, XPathConstants.NODESET);
		Node[] retVal = DOMUtils.toNodes(nodeList);
		nodeList = null;
		return retVal;
	}

	/**
	 * Evaluate an XPath expression.
	 *
	 * @param expression The expression to evaluate.
	 * @param baseNode The base node.
	 * @return The result.
	 */
	public String evaluateXPathAsString(String expression, Node baseNode) {
		String result = (String)evaluateXPath(expression, baseNode, XPathConstants.STRING);
		return result;
	}

	/**
	 * Evaluate the given XPath expression. This method is not thread-safe
	 * -- the caller has to check that only one thread is accessing this
	 * method at one time.
	 *
	 * @param expression The XPath expression to evaluate.
	 * @param baseNode The base node.
	 * @param namespaceMap Namespaces to use -> map: key -> namespace prefix, value -> URI.
	 * @return The evaluated node value.
	 */
	public String evaluateXPathAsString(String expression, Node baseNode, Map<String, String> namespaceMap) {
		String result = (String)evaluateXPath(expression, baseNode, XPathConstants.STRING, namespaceMap);
		return result;
	}

	/**
	 * Get a cached XPath expression.
	 *
	 * @param xpathExpression The XPath expression to return.
	 * @return The XPath expression.
	 */
	@SuppressFBWarnings("SECXPI")
	public XPathExpression getXPathExpression(String xpathExpression) {
		XPathExpression result;
		synchronized (mXPathExpressionCache) {
			result = mXPathExpressionCache.get(xpathExpression);
			if (result == null) {
				XPath xpath = getXPath();
				try {
					result = xpath.compile(xpathExpression);
				} catch (XPathExpressionException e) {
					// Nothing is cached for an expression that fails to compile, so each later
					// call fails again.
					throw new RuntimeException("bad XPath expression (" + xpathExpression + ").",
						e);
				}
				// The caller's string is the key, so the entry lives as long as that string is
				// strongly reachable.
				mXPathExpressionCache.put(xpathExpression, result);
			}
		}
		return result;
	}
}
