package de.dorrevia.mtext.clientserver;

/**
 * This is the task result for the remove folder rights operation.
 */
public class TaskResultRemoveFolderRights extends TaskResult
{
   /**
    * This class adds no fields, so only the superclass data is transferred.
    */
   public TaskResultRemoveFolderRights(String ident)
   {
      super(ident);
   }
   
    /**
    * Implement the method from StreamParseable
    */
   public int getStreamParseableId()
   {
      return 3045;
   }
}
