package de.dorrevia.mtext.tonic.migration.utils;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Processes a DOM tree and calls handlers based on their defined rule.
 * @param <C> handler context that is passed to all handlers
 * @see XPathHelper#evaluateListOfNodes(String) for evaluation details of given rule.
 */
@SuppressWarnings("UnusedReturnValue")
public final class XMLProcessor<C> {
    /**
     * Helper that offers default node handler.
     */
    public enum XMLNodeHandlers implements XMLNodeHandler {
        /**
         * Calls {@link XMLProcessor#processChildren(Node, Object)} on given node.
         */
        PROCESS_CHILDREN {
            @Override
            public void handle(XMLProcessor docProc, Node node, Object context) throws IOException {
                docProc.processChildren(node, context);
            }
        },
        /**
         * Does nothing.
         */
        DISCARD {
            // Children are not visited, so the whole subtree goes unprocessed.
            @Override
            public void handle(XMLProcessor docProc, Node node, Object context) throws IOException {
                // Discard
            }
        },

        /**
         * Throws a {@link TonicMigrationException}
         */
        THROW_ILLEGAL_NODE_EXCEPTION {
            @Override
            public void handle(XMLProcessor docProc, Node node, Object context) throws IOException {
                throw new TonicMigrationException(String.format("Illegal node %s (rule '%s').", node,
                        docProc.getNodeRule(node)));
            }
        }
    }

    /**
     * A rule's handler that calls node specific process methods with a given context.
     * @param <C> context type
     */
    public interface XMLNodeHandler<C> {
        /**
         * Handles the given node and can manipulate it if needed.
         * @param docProc document processor caller
         * @param node of which eventually the children shall be processed
         * @param context that provides further information
         */
        void handle(XMLProcessor docProc, Node node, C context) throws IOException;
    }

    private final static Log mLog = LogFactory.getLog(XMLProcessor.class);
    private final Document mDocument;
    private final NamespaceContext mNamespaceContext;
    /**
     * Maps rule XPath to handler. Iteration order decides precedence when several rules select the
     * same node.
     */
    private final Map<String, XMLNodeHandler<C>> mRules;
    private final XMLNodeHandler<C> mDefaultHandler;
    /**
     * Node-to-rule and node-to-handler mappings are resolved once, at construction. Nodes added to
     * the document later have no entry and go to the default handler.
     */
    private final Map<Node, String> mNodeRules = new LinkedHashMap<>();
    private final Map<Node, XMLNodeHandler<C>> mNodeHandler = new LinkedHashMap<>();
    /**
     * Only used for trace output. It grows by four spaces per processed node and shrinks after a
     * handler returns.
     */
    private String mIndent = "";

    /**
     * Creates new document processor that calls handlers according to given rules.
     * @param document of which tree shall be processed
     * @param namespaceContext to determine the XPath for rule evaluation
     * @param rules map of rules associated with node handlers, rule maps to handler
     * @param defaultHandler called if no rule matches the node
     */
    public XMLProcessor(Document document, NamespaceContext namespaceContext,
                        Map<String, XMLNodeHandler<C>> rules, XMLNodeHandler<C> defaultHandler) {
        try {
            mDocument = document;
            mNamespaceContext = namespaceContext;
            mRules = rules;
            mDefaultHandler = defaultHandler;
            updateMaps();
        } catch (XPathExpressionException e) {
            // An invalid rule expression makes construction fail with an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Updates the internal rule and node handler maps. Only first match is used for a node.
     */
    private void updateMaps() throws XPathExpressionException {
        mNodeRules.clear();
        mNodeHandler.clear();
        // Each rule is evaluated against the whole document. putIfAbsent keeps the first rule that
        // selected a node, so earlier map entries win.
        for (Map.Entry<String, XMLNodeHandler<C>> entry : mRules.entrySet()) {
            String rule = entry.getKey();
            XMLNodeHandler<C> handler = entry.getValue();
            XPathHelper xPathHelper = new XPathHelper(mDocument, mNamespaceContext);
            List<Node> nodes = xPathHelper.evaluateListOfNodes(rule);

            for (Node node : nodes) {
                mNodeRules.putIfAbsent(node, rule);
                mNodeHandler.putIfAbsent(node, handler);
            }
        }
    }

    /**
     * Tries to find rules that match the given node and calls the associated handler. If no rule matches, the default
     * handler is called.
     */
    public void processTree(Node node, C context) throws IOException {
        if (mLog.isTraceEnabled()) {
            mLog.trace(String.format("%sProcessing node %s", mIndent, node));
            mIndent = mIndent + "    ";
        }
        // A node selected by no rule falls through to the default handler.
        XMLNodeHandler<C> handler = mNodeHandler.get(node);
        if (handler != null) {
            doHandle(node, context, handler);
        } else {
            doNoHandlerFound(node, context);
        }
        if (mLog.isTraceEnabled()) {
            mIndent = mIndent.substring(0, mIndent.length() - 4);
            mLog.trace(String.format("%sFinished processing node %s", mIndent, node));
            mLog.trace("");
        }
    }

    private void doHandle(Node node, C context, XMLNodeHandler<C> handler) throws IOException {
        if (mLog.isTraceEnabled()) {
            mLog.trace(String.format("%s'%s' -> %s", mIndent, mNodeRules.get(node), handler));
        }
        handler.handle(this, node, context);
    }

    private void doNoHandlerFound(Node node, C context) throws TonicMigrationException, IOException {
        // Without a default handler, every unmatched node aborts processing.
        if (mDefaultHandler == null) {
            throw new TonicMigrationException(String.format("No handler found for node %s.", node));
        }
        if (mLog.isDebugEnabled()) {
            mLog.debug(String.format("No handler found for node %s.", node));
        }
        mDefaultHandler.handle(this, node, context);
    }

    /**
     * Calls {@link #processTree(Node, Object)} for all children of given node.
     */
    public void processChildren(Node node, C context) throws IOException {
        // Each child goes through its own rule lookup instead of inheriting the parent's handler.
        List<Node> children = XMLUtils.getChildNodes(node);
        if ((mLog.isTraceEnabled()) && !children.isEmpty()) {
            mLog.trace("");
        }
        for (Node child : children) {
            processTree(child, context);
        }
    }

    /**
     * Returns the rule of given node. Node needs to be part of {@link #mDocument}'s DOM.
     */
    public String getNodeRule(Node node) {
        // Null for nodes that no rule selected.
        return mNodeRules.get(node);
    }
}
