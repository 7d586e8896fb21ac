/*
 * Data node parent built from a single DataNodeDef and a UserNode. Any child-definition lookup
 * returns that one definition whatever name is asked for. createAbsentChildren adds an absent
 * placeholder for each definition child that still lacks a node, then delegates to the parent
 * class.
 */
package de.dorrevia.mtext.tonic.data;

import java.util.List;

public class DataWithDefinition extends DataNodeParent
{
   private DataNodeDef mDefinition;
   private UserNode mData;

   private DataWithDefinition()
   {
   }

   public DataNodeDef getDefinition()
   {
      return mDefinition;
   }

   public UserNode getData()
   {
      return mData;
   }

   public static Builder builder()
   {
      return new Builder();
   }

   @Override
   public AbstractDataNodeDef getDataNodeChildDef(String name, boolean caseInsensitive)
   {
      // The name and the case flag are ignored; each child resolves to mDefinition itself.
      return mDefinition;
   }

   public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<DataWithDefinition>
   {
      @Override
      protected DataWithDefinition createInstance()
      {
         return new DataWithDefinition();
      }

      public void setDefinition(DataNodeDef definition)
      {
         getBuiltInstance().mDefinition = definition;
      }

      public void setData(UserNode data)
      {
         getBuiltInstance().mData = data;
      }

   }

   @Override
   public void createAbsentChildren()
   {
      Iterable<DataNodeDef> children = getDefinition().getChildren();
      for (DataNodeDef def : children)
      {
         // Only definitions without any existing node get an absent placeholder, so calling this
         // twice does not duplicate nodes.
         List<DataNode> ch = getChildrenByDef(def);
         if (ch.isEmpty())
         {
            DataNode.createAbsent(this, def);
         }
      }
      super.createAbsentChildren();
   }

   @Override
   protected List<? extends AbstractDataNodeDef> getDataDefinition() {
      // Needs mDefinition set by the builder; with no definition this call fails with a
      // NullPointerException.
      return mDefinition.getChildren();
   }
}
