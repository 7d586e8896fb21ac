/*
 * Ordered list of DataWithDefinition entries, filled through its Builder and read back through
 * getList.
 */
package de.dorrevia.mtext.tonic.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataWithDefinitionList
{
   private List<DataWithDefinition> mList = new ArrayList<DataWithDefinition>();

   public static Builder builder()
   {
      return new Builder();
   }

   public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<DataWithDefinitionList>
   {
      @Override
      protected DataWithDefinitionList createInstance()
      {
         return new DataWithDefinitionList();
      }

      public void addList(DataWithDefinition child)
      {
         // Appends in call order; duplicates are kept.
         getBuiltInstance().mList.add(child);
      }

   }

   public Iterable<DataWithDefinition> getList()
   {
      return mList == null ? Collections.EMPTY_LIST : mList;
   }
}
