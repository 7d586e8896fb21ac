package de.dorrevia.mtext.workbench.product.wizard;

import de.dorrevia.mtext.workbench.common.wizard.FilteredFileSystemStructureProvider;

/**
 * The structure provider through which the example folders are imported: the file system without
 * the ".svn" folders of the working copy that the examples may come from, and without recursive
 * directory links. Call clearVisitedDirs before each import, as the instance is shared.
 */
public class MTextFileSystemStructureProvider extends FilteredFileSystemStructureProvider
{
   public static final MTextFileSystemStructureProvider INSTANCE = new MTextFileSystemStructureProvider();

   private MTextFileSystemStructureProvider()
   {
      // The same names are left out as when the example folders are listed.
      addFilter(file -> file.getName().startsWith(".svn"));
   }
}
