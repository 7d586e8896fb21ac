/*
 * Data node whose Builder attaches each new node to the given parent during initialization; the
 * node always reports itself as a child of the current user, and its public accessors only
 * delegate to DataNode.
 */
package de.dorrevia.mtext.tonic.data;

public class UserNode extends DataNode {

  public static class Builder extends AbstractBuilder<Builder, UserNode> {

    public Builder(DataNodeParent parent) {
      super(parent);
    }

    @Override
    protected Builder getThisBuilder() {
      return this;
    }

    @Override
    protected UserNode createInstance() {
      return new UserNode();
    }

    @Override
    protected void initialize(UserNode builtInstance) {
      super.initialize(builtInstance);
      // Runs after super.initialize, so the parent receives the node only once base initialization
      // has finished.
      addToParent(getBuiltInstance());
    }

  }

  protected UserNode() {
    super(null, null);
  }

  public static Builder builder(Object parent) {
    // The cast throws ClassCastException when parent is not a DataNodeParent.
    return new Builder(((DataNodeParent) parent));
  }

  public static Builder builder(UserNode parent) {
    return new Builder(parent);
  }

  @Override
  public boolean getAlreadyComputed() {
    return super.getAlreadyComputed();
  }

  @Override
  public boolean isAccessingPublishedData() {
    return super.isAccessingPublishedData();
  }

  @Override
  public boolean isAddedBySelf() {
    return super.isAddedBySelf();
  }

  @Override
  public boolean isAlreadyComputed() {
    return super.isAlreadyComputed();
  }

  @Override
  protected boolean isCurrentUserChild() {
    return true;
  }

}
