package de.dorrevia.mtext.clientserver;

/**
 * This class holds a list of running activations
 */
public class TaskResultRunningActivations extends TaskResultList<TaskResultPackageGroupInfo>
{
   public TaskResultRunningActivations(String ident)
   {
      super(ident);
   }
   
   /**
    * Implements the method from StreamParseable
    * @return unique stream parsable id
    */
   public int getStreamParseableId()
   {
      return 3072;
   }

   TaskResultPackageGroupInfo createElement()
   {
      // Elements are created with a null ident argument.
      return new TaskResultPackageGroupInfo(null);
   }
}
