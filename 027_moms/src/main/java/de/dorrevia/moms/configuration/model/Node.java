package de.dorrevia.moms.configuration.model;

/**
 * Common base class of the moms configuration model objects. The validators hand such objects to
 * their NodeResolver to find the configuration XML node they were read from.
 */
public class Node
{
   /** Id of the configuration XML element this object was read from (NodeResolver's tmpDomNodeId), null if none. */
   private Integer id;

   public Integer getId()
   {
      return id;
   }

   public void setId(Integer id)
   {
      this.id = id;
   }

   protected void copyTo(Node clone)
   {
      clone.id = id;
   }
}
