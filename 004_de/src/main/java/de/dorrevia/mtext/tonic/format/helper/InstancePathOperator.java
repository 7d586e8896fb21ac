package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * Switches a part instance path between a given backup and its original state.
 */
public class InstancePathOperator
{
   /**
    * The path is switched in place.
    */
   private final PartInstancePath mPath;

   private PartInstancePath.Backup mBackup;
   private PartInstancePath.Backup mOriginalPathBackup;

   public InstancePathOperator(PartInstancePath path, PartInstancePath.Backup backup) {
      mPath = path;
      mBackup = backup;
   }

   /**
    * Returns a copy of the current part instance path serial context
    * 
    * @return copy or null if the part instance path has not been set
    */
   public static PartInstancePath getPartInstancePathCopy()
   {
      PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
      return partInstancePath != null ? partInstancePath.copy() : null;
   }

   /**
    * Returns a backup of the current part instance path serial context
    * 
    * @return backup or null if the part instance path has not been set
    */
   public static PartInstancePath.Backup getPartInstancePathBackup()
   {
      PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
      return partInstancePath != null ? partInstancePath.backup() : null;
   }

   /**
    * Replaces the current path with the stored backup and remembers the original path
    */
   public void useNewInstancePath()
   {
      // Must precede useOriginalInstancePath, since the original state is remembered only here.
      // Calling it twice replaces the remembered original with the already switched state.
      mOriginalPathBackup = mPath.backupAndRestore(mBackup);
   }

   /**
    * Restores the original path
    */
   public void useOriginalInstancePath()
   {
      // Before any useNewInstancePath call the remembered backup is still null.
      mPath.restore(mOriginalPathBackup);
   }
}
