/*
 * A parent data node that pairs a definition with its user data; instances come only from the
 * nested Builder, since the constructor is private. Child lookups always resolve to this node's
 * own definition, and the missing children that definition lists are filled in with absent nodes.
 */
package de.dorrevia.mtext.tonic.data;

import java.util.List;

/**
 * A data node combining a data definition with its user data
 *
 */
public class DataWithDefinition extends DataNodeParent {
  /**
   * The definition whose children describe the children of this node
   */
  private DataNodeDef mDefinition;

  /**
   * The user data
   */
  private UserNode mData;

  private DataWithDefinition() {
  }

  @Override
  public DataNodeDef getDefinition() {
    return mDefinition;
  }

  public UserNode getData() {
    return mData;
  }

  @Override
  public AbstractDataNodeDef getDataNodeChildDef(String name, boolean caseInsensitive) {
    // Both the name and the case flag are ignored; every lookup gets this node's definition.
    return mDefinition;
  }

  public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<DataWithDefinition> {

    @Override
    protected DataWithDefinition createInstance() {
      return new DataWithDefinition();
    }

    public void setDefinition(DataNodeDef definition) {
      getBuiltInstance().mDefinition = definition;
    }

    public void setData(UserNode data) {
      getBuiltInstance().mData = data;
    }

  }

  @Override
  public void createAbsentChildren() {
    Iterable<DataNodeDef> children = getDefinition().getChildren();
    for (DataNodeDef def : children) {
      List<DataNode> childrenByDef = getChildrenByDef(def);
      // Only a child definition with no existing node gets an absent placeholder, so repeated
      // calls add no duplicates.
      if (childrenByDef.isEmpty()) {
        DataNode.createAbsent(this, def);
      }
    }
    super.createAbsentChildren();
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  protected List<? extends AbstractDataNodeDef> getDataDefinition() {
    return mDefinition.getChildren();
  }
}
