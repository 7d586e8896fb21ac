package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for retrieval of {@code DataNode}.
 *
 */
public class DataNodeProvider implements IDataNodeProvider
{
  /**
   * Root for every lookup: plain paths start at this node, "$document." paths start at the top
   * container of this node's data container.
   */
  private DataNode mDataNode;

  /**
   * @param dataNode the data node that is used as root for found document {@code DataNode}.
   */
  public DataNodeProvider(DataNode dataNode)
  {
    mDataNode = dataNode;
  }

  /** implementation of {@link IDataNodeProvider#getDataNodes(String)}. */
  @Override
  public List<DataNode> getDataNodes(String nodePath) throws DataNodeProviderException
  {
    // An empty path yields null rather than an empty list, so callers must handle both.
    if (Utils.isEmpty(nodePath))
    {
      return null;
    }
    String[] pathSegments;
    List<DataNodeParent> parents = new ArrayList<DataNodeParent>();
    List<DataNode> result = new ArrayList<DataNode>();

    // check for intro
    // $document denotes root of document starting at given data node
    if (nodePath.startsWith("$document."))
    {
      // 10 is the length of "$document.", so "$document.a.b" continues as "a.b".
      nodePath = nodePath.substring(10);
      DataContainer dataContainer = mDataNode.getDataContainer();
      // elevate to document if in a group
      while (dataContainer.getParent() != null)
      {
        dataContainer = dataContainer.getParent();
      }
      parents.add(dataContainer);
    }
    else // start with properties
    {
      parents.add(mDataNode);
    }
    // split nodePath in path segments
    pathSegments = nodePath.split("\\.");
    // resolve via path segments
    for (String childName : pathSegments)
    {
      // Each segment replaces the parents with all matching children, so results can fan out; once
      // empty, they stay empty.
      result = getChildren(parents, childName);
      parents = (List) result;
    }
    return result;
  }

  /**
   * Gets all children of given parents with given name.
   *
   * @param parents the possible parents.
   * @param childName the name of the child to retrieve.
   * @return list of children (maybe empty).
   * @throws DataNodeProviderException possible exception.
   */
  private List<DataNode> getChildren(List<DataNodeParent> parents, String childName)
      throws DataNodeProviderException
  {
    List<DataNode> result = new ArrayList<>();
    for (DataNodeParent parent : parents)
    {
      // Fails the whole lookup, even if earlier parents already contributed children.
      if (parent.isScriptRunning())
      {
        throw new DataNodeScriptInProgress();
      }
      List<DataNode> children = parent.getChildrenByName(childName);
      if (!children.isEmpty())
      {
        result.addAll(children);
      }
      else
      {
        // A declared but missing child becomes an absent node so deeper segments can still
        // resolve; undeclared names add nothing.
        AbstractDataNodeDef dataNodeDef = parent.getDataNodeChildDef(childName);
        if (dataNodeDef != null)
        {
          DataNode dataNode = DataNode.createAbsent(parent, dataNodeDef);
          result.add(dataNode);
        }
      }
    }
    return result;
  }
}
