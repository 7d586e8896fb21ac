/*
 * Extends DataNode with a script-callable _add that inserts new value nodes next to an existing
 * direct child of this node. A value comes either from another DataNode's node or from a string
 * the child node serializes, wrapped in a single-value provider. A DataNodeList contributes each
 * of its instances. After insertion the new node is registered as a property on this object and,
 * if the wrapped node's DataNode already has its properties, on that DataNode too. finishInit
 * stores the shared prototype, and setPrototype links it under DataNode's prototype, so finishInit
 * must run before instances are built.
 */
package de.dorrevia.mtext.format.dataprovider.script;

import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.SimpleDataProvider;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * Unterklasse von DataNode, die Mutationen ändern kann, die sich auf Datenknoten der Superklasse beziehen.
 *
 */
public class MutableDataNode extends DataNode {
    /**
     * A provider whose name and value are the same string, used to wrap a plain serialized value
     * as a node.
     */
    private static class SimpleValueDataProvider extends SimpleDataProvider {
        private final String mValue;

        private SimpleValueDataProvider(String value) {
            super(value);
            mValue = value;
        }

        @Override
        public String getValue() {
            return mValue;
        }
    }

    /**
     * Shared by all instances. While it is null, setPrototype leaves the prototype untouched.
     */
    private static Scriptable mPrototype;

    public MutableDataNode() {
        super();
    }

    /**
     * Erzeugt einen Datenknoten mit dem übergebenen Namen und Wert.
     */
    @JSConstructor
    public MutableDataNode(String name, String value) {
        super(name, value);
    }

    protected MutableDataNode(Node node) {
        super(node);
    }
    
    /**
     * Erzeugt einen Datenknoten für die übergebene Instanz.
     */
    public static MutableDataNode create(DataModelNodeInstance instance) {
        // Builds the node tree for the instance with no parent node.
        Node node = DataProviderNode.getNode((Node) null, instance);
        return new MutableDataNode(node);
    }

    // -------------------------------------------------------------------------------------------------------------------
    // Eigenschaften und Methoden
    // -------------------------------------------------------------------------------------------------------------------

    /**
     * Fügt bezogen auf den direkten Kindknoten <code>instance</code> einen weiteren Knoten mit dem Wert <code>value</code> hinzu.
     * Alternativ kann <code>value</code> auch ein DataNode-Knoten sein, dessen Wert dann für den neuen Knoten verwendet wird.
     */
    @JSFunction
    public MutableDataNode _add(DataNode instance, Object value) {
        // Throws NodeIsNotChild unless this node is the immediate parent of instance.
        checkIsChild(instance, true);
        
        MutableDataNode result = null;
        Node resultNode = null;
        
        Node valueNode;
        if (value instanceof DataNode) {
            valueNode = ((DataNode) value).mNode;
        } else {
            // The value is serialized by the child's own node, so it follows that node's format.
            valueNode = new GenericNode(null, new SimpleValueDataProvider(instance.mNode.serializeValue(value)));
        }
        
        // Every instance of the list is added, but only the first one becomes the result. An empty
        // list adds nothing and returns null without registering properties.
        if (value instanceof DataNodeList) {
            for (int i=0; i < valueNode.getInstanceCount(); i++) {
                Node added = mNode.addChild(instance.mNode, valueNode.getInstance(i));
                if (result == null) {
                    resultNode = added;
                    result = new MutableDataNode(resultNode);
                }
            }
        } else {
            resultNode = mNode.addChild(instance.mNode, valueNode);
            result = new MutableDataNode(resultNode);
        }
        
        if (result != null && resultNode != null) {
            // The new node is registered on the wrapped DataNode only if that DataNode has already
            // initialized its properties.
            if (mNode.mDataNode != null && mNode.mDataNode.hasNodePropsInitialized()) {
                mNode.mDataNode.createNodeProp(resultNode, true);
            }
            
            createNodeProp(resultNode, true);
        }
        
        return result;
    }
    
    public static class NodeIsNotChild extends RuntimeException {}
    
    @Override
    protected void setPrototype() {
        if (mPrototype != null) {
            mPrototype.setPrototype(DataNode.mPrototype);
            setPrototype(mPrototype);
        }
    }
    
    public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
        mPrototype = prototype;
    }
    
    private void checkIsChild(DataNode instance, boolean direct) {
        DataNode parent = instance;
        
        // Walks up through _parent. With direct set, only the immediate parent is compared, so a
        // grandchild throws. Otherwise any ancestor matching this node is accepted.
        while ((parent = parent._parent()) != null) {
            if (parent.mNode == this.mNode) {
                return;
            }
            
            if (direct) {
                break;
            }
        }
        
        throw new NodeIsNotChild();
    }
}
