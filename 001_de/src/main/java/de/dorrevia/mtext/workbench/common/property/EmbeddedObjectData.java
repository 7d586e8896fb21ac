package de.dorrevia.mtext.workbench.common.property;

/**
 * Container for visualizing properties of embedded objects.
 */
public class EmbeddedObjectData
{
   /** The embedded object file name. */
   private String mEmbeddedObjectFileName;

   /** The embedded object alias (unique name for referencing the object). */
   private String mAlias;

   /**
    * Creates the container for editing purposes and sets 
    * {@link #mEmbeddedObjectFileName} and {@link #mAlias} to null.
    */
   public EmbeddedObjectData()
   {
      super();
   }
   
   /**
    * Creates the container.
    * 
    * @param alias the embedded object alias
    * @param embeddedObjectFileName the embedded object file name
    */
   public EmbeddedObjectData(String alias, String embeddedObjectFileName)
   {
      super();
      // Values are stored as given. No check for null or for alias uniqueness is made here.
      mAlias = alias;
      mEmbeddedObjectFileName = embeddedObjectFileName;
   }

   /** @return the embedded object file name (can be null)*/
   public String getEmbeddedObjectFileName()
   {
      return mEmbeddedObjectFileName;
   }

   /** Sets the embedded object file name (can be null) */
   public void setEmbeddedObjectFileName(String embeddedObjectFileName)
   {
      mEmbeddedObjectFileName = embeddedObjectFileName;
   }

   /** @return the embedded object alias (uniquely identifies the object in the overall MTEXT document) */
   public String getAlias()
   {
      return mAlias;
   }

   /** Sets the embedded object alias (uniquely identifies the object in the overall MTEXT document) */
   public void setAlias(String alias)
   {
      mAlias = alias;
   }
   
   @Override
   public String toString()
   {
      // Null fields print as 'null'. For example, EmbeddedObjectData ('logo', 'null') is printed
      // when no file name is set.
      return "EmbeddedObjectData ('" + getAlias() + "', '" + getEmbeddedObjectFileName() + "')";
   }
}
