/*
 * Binds a script contribution to one data node definition and keeps the reference and path it was
 * created with. The parameter name shown in descriptions is the node's name while a node is set.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;

public class DataNodeDefScriptContribution extends ScriptContribution<PartDataDefsScriptContributor>
{
  /**
   * Not final: setDataNode can replace it after construction, which also changes what
   * getParameterName returns.
   */
  protected AbstractDataNodeDef mDataNode;
  protected final String mRef;
  protected final String mPath;

  public DataNodeDefScriptContribution(PartDataDefsScriptContributor contributor, AbstractDataNodeDef dataNode,
    IScriptContributionId id, String script, String ref, String path)
  {
    super(contributor, id, script);
    mDataNode = dataNode;
    mRef = ref;
    mPath = path;
  }

  @Override
  public String getRef()
  {
    return mRef;
  }

  public AbstractDataNodeDef getDataNode()
  {
    return mDataNode;
  }

  public void setDataNode(AbstractDataNodeDef dataNode)
  {
    mDataNode = dataNode;
  }

  public String getPath()
  {
    return mPath;
  }

  @Override
  public String getParameterName()
  {
    // Falls back to the base class's name when no node is set.
    return mDataNode != null ? mDataNode.getName() : super.getParameterName();
  }
}
