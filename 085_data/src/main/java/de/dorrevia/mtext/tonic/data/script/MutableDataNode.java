package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.expression.Constructor;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.format.DataNodeValueSerializer;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeDependenciesCollector;
import de.dorrevia.mtext.tonic.data.script.dependencies.DependenciesCollector;
import de.dorrevia.mtext.tonic.i18n.DataMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.Date;

/**
 * A DataNode instance with additional methods to add child nodes.
 */
public class MutableDataNode extends DataNode
{
  public MutableDataNode(de.dorrevia.mtext.tonic.data.DataNode node)
  {
    super(node);
  }

  /**
   * The parameters of this method are intended to describe the new child node - similar in a way
   * as an XML or HTML snippet describes an element node and its contained attributes and
   * sub-elements.
   * In the case that a parameter is of type {@code String, Number, or boolean} then the
   * parameter is an attribute of the new child node.
   * In the case that a parameter is of type {@link Function} then the parameter is the type
   * of the new child node.
   * In the case that a parameter is of type {@link DataNode} then the
   * parameter is an sub-element of the new child node.
   */
  @Constructor
  public MutableDataNode(Object ... args)
  {
    super(args);
  }

  @Function
  public MutableDataNode _add(DataNode instance, Object value)
  {
    // The instance's immediate parent must have the same definition as this node, otherwise
    // NodeIsNotChild is thrown. The copy is then added below this node under the instance's name.
    checkIsChild(instance, true);

    return add(mNode, instance._name(), value);
  }

  @Function
  public MutableDataNode _addInstance(Object value)
  {
    // Adds a sibling: a new node with this node's own name, placed under this node's parent.
    return add(mNode.getParent(), _name(), value);
  }

  /**
   * Returns the first node created. For a DataNode or DataNodeList value it may return null, when
   * the parent has no child definition for the name. For any other value, a missing definition
   * throws NodeIsNotChild instead.
   */
  private MutableDataNode add(DataNodeParent parent, String name, Object value)
  {
    MutableDataNode result = null;
    de.dorrevia.mtext.tonic.data.DataNode computedBy = null;
    // Newly added nodes are marked as computed by the node whose script is collecting
    // dependencies. Any other collector leaves computedBy null.
    DependenciesCollector dependenciesCollector = DependenciesCollector.get();
    if (dependenciesCollector instanceof DataNodeDependenciesCollector)
    {
      computedBy = ((DataNodeDependenciesCollector) dependenciesCollector).getDataNode();
    }

    AbstractDataNodeDef def = parent.getDataNodeChildDef(name);
    // A non-multiple definition keeps at most one child of that name, so the existing child is
    // removed before the new one is added.
    if (!def.isMultiple() && !parent.getChildrenByName(name).isEmpty())
    {
      parent.remove(parent.getChildrenByName(name).get(0));
    }
    if (value instanceof DataNodeList)
    {
      DataNodeList list = (DataNodeList) value;
      // List instances are added in list order. Result is the first one created.
      for (int i = 0; i < list._instanceCount(); i++)
      {
        de.dorrevia.mtext.tonic.data.DataNode resultNode = addNode(parent, name, list._instance(i), computedBy);
        if (result == null && resultNode != null)
        {
          result = new MutableDataNode(resultNode);
        }
      }
    }
    else
    if (value instanceof DataNode)
    {
      DataNode valueNode = (DataNode) value;
      de.dorrevia.mtext.tonic.data.DataNode node = addNode(parent, name, valueNode, computedBy);
      if (node != null)
      {
        result = new MutableDataNode(node);
      }
    }
    else
    {
      de.dorrevia.mtext.tonic.data.DataNode node = addValue(parent, name, value, computedBy);
      // For a plain value, a null node only means that no child definition exists for the name.
      if (node == null)
      {
        throw new NodeIsNotChild(DataMessagesService.Instance.get().nodeIsNotChild2(_name(), name));
      }
      result = new MutableDataNode(node);
    }
    return result;
  }

  /**
   * Copies a subtree: the source value and its already-computed flag, then each child under the
   * child's own name. A child whose name has no definition under the new node is skipped, together
   * with its subtree.
   */
  private de.dorrevia.mtext.tonic.data.DataNode addNode(DataNodeParent parent, String name, DataNode valueNode, de.dorrevia.mtext.tonic.data.DataNode computedBy)
    throws NodeIsNotChild
  {
    de.dorrevia.mtext.tonic.data.DataNode result = addValue(parent, name, valueNode.getNode().getValue(), computedBy, valueNode.getNode().getAlreadyComputed());
    if (result == null)
    {
      return null;
    }
    int size = valueNode._count();
    for (int i = 0; i < size; i++)
    {
      DataNode child = valueNode._get(i);
      addNode(result, child._name(), child, computedBy);
    }
    return result;
  }

  private de.dorrevia.mtext.tonic.data.DataNode addValue(DataNodeParent parent, String name, Object value, de.dorrevia.mtext.tonic.data.DataNode computedBy)
    throws NodeIsNotChild
  {
    return addValue(parent, name, value, computedBy, false);
  }

  private de.dorrevia.mtext.tonic.data.DataNode addValue(DataNodeParent parent, String name, Object value, de.dorrevia.mtext.tonic.data.DataNode computedBy, boolean alreadyComputed)
    throws NodeIsNotChild
  {
    // Null tells callers the parent has no child definition with this name.
    AbstractDataNodeDef def = parent.getDataNodeChildDef(name);
    if (def == null)
    {
      return null;
    }

    if (computedBy != null && computedBy.getDefinition() == def)
    {
      // avoid that the sub data nodes of the added node are marked as "changed by self"
      // in case that the def is the same as the def of the data node from which are
      // calling the script
      computedBy = null;
    }

    de.dorrevia.mtext.tonic.data.DataNode.Builder result = de.dorrevia.mtext.tonic.data.DataNode.builder(parent)
      .setDefinition(def)
      .setValue(toValueObject(def, value))
      .setComputedBy(computedBy);
    result.setAlreadyComputed(alreadyComputed);

    // A node of this node's own definition is flagged as script-running and added-by-self.
    if (def == mNode.getDefinition())
    {
      // the node is added to its own definition by the running script
      result.setScriptRunning(true);
      result.setAddedBySelf(true);
    }
    return result.build();
  }

  /**
   * For a DATETIME a Number is taken as milliseconds since the epoch. For example 86400000 becomes
   * one day after 1970-01-01 UTC. That Date is returned directly, without the converter. If a
   * string fails to deserialize, or the type is not listed, the original value goes to the
   * converter.
   */
  private static Object toValueObject(AbstractDataNodeDef def, Object value)
  {
    Object result = null;
    switch (def.getDataType())
    {
      case DATETIME:
        if (value instanceof Number)
        {
          return new Date(((Number) value).longValue());
        }
        else
        if (value instanceof String)
        {
          result = DataNodeValueSerializer.deserializeDateTime((String) value);
        }
        break;

      case NUMBER:
        if (value instanceof String)
        {
          result = DataNodeValueSerializer.deserializeNumber((String) value);
        }
        break;

      case BOOLEAN:
        if (value instanceof String)
        {
          result = DataNodeValueSerializer.deserializeBoolean((String) value);
        }
        break;

      default:
        break;
    }
    if (result == null)
    {
      result = value;
    }

    AddedValueConverter converter = ServiceRegistry.getInstance().getService(AddedValueConverter.class);
    return converter.convert(result, def.getValueClass());
  }

  public static class NodeIsNotChild extends RuntimeException
  {
    public NodeIsNotChild(String message)
    {
      super(message);
    }
  }

  /**
   * With direct set only the immediate parent is checked, otherwise all ancestors are. The match
   * is by definition identity, not by node identity.
   */
  private void checkIsChild(DataNode instance, boolean direct)
  {
    if (instance == null)
    {
      throw new NodeIsNotChild(DataMessagesService.Instance.get().nodeIsNotChild1(_name()));
    }

    DataNode parent = instance;
    while ((parent = parent._parent()) != null)
    {
      if (parent.mNode.getDefinition() == mNode.getDefinition())
      {
        // don't throw an exception
        return;
      }
      if (direct)
      {
        break;
      }
    }
    throw new NodeIsNotChild(DataMessagesService.Instance.get().nodeIsNotChild2(_name(), instance._name()));
  }

}
