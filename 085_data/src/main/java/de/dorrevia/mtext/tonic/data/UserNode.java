/*
 * Data node that always reports itself as a child of the current user. It is created through its
 * Builder, which attaches each built node to the builder's parent after initialization. The
 * overridden getters only forward to DataNode.
 */
package de.dorrevia.mtext.tonic.data;

public class UserNode extends DataNode
{
   protected UserNode()
   {
      // No parent is passed here; the builder links the node to its parent in initialize.
      super(null, null);
   }

   public static UserNode.Builder builder(Object parent)
   {
      // The parent is cast to DataNodeParent, so any other non-null type throws
      // ClassCastException.
      return new UserNode.Builder((DataNodeParent) parent);
   }

   public static UserNode.Builder builder(UserNode parent)
   {
      return new UserNode.Builder(parent);
   }

   @Override
   public boolean getAlreadyComputed()
   {
      return super.getAlreadyComputed();
   }

   @Override
   public boolean isAccessingPublishedData()
   {
      return super.isAccessingPublishedData();
   }

   @Override
   public boolean isAddedBySelf()
   {
      return super.isAddedBySelf();
   }

   @Override
   public boolean isAlreadyComputed()
   {
      return super.isAlreadyComputed();
   }

   @Override
   protected boolean isCurrentUserChild()
   {
      return true;
   }

   public static class Builder extends DataNode.AbstractBuilder<UserNode.Builder, UserNode>
   {
      public Builder(DataNodeParent parent)
      {
         super(parent);
      }

      @Override
      protected UserNode.Builder getThisBuilder()
      {
         return this;
      }

      @Override
      protected UserNode createInstance()
      {
         return new UserNode();
      }

      @Override
      protected void initialize(UserNode builtInstance)
      {
         super.initialize(builtInstance);
         // Attaching comes after super.initialize, so the parent receives an already initialized
         // node.
         addToParent(getBuiltInstance());
      }
   }
}
