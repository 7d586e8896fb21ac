/*
 * Checks that the shared provider lists a folder's children without its ".svn" folder, and that
 * clearing the visited directories lets the same folder be listed again on a later import.
 */
package de.dorrevia.mtext.workbench.product.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MTextFileSystemStructureProviderTest
{
   @TempDir
   Path sample;

   /**
    * Collects the child file names into a sorted set, so the comparison does not depend on the
    * order the provider returns them in.
    */
   private static TreeSet<String> names(List<?> children)
   {
      return children.stream().map(c -> ((File) c).getName()).collect(Collectors.toCollection(TreeSet::new));
   }

   @Test
   void importsSampleWithoutSvnFoldersAgainAndAgain() throws Exception
   {
      Files.createDirectories(sample.resolve(".svn"));
      Files.createDirectories(sample.resolve("forms"));
      Files.writeString(sample.resolve("model.xml"), "<m/>");
      MTextFileSystemStructureProvider provider = MTextFileSystemStructureProvider.INSTANCE;

      // Two runs on the same INSTANCE, each starting with clearVisitedDirs, stand for two imports
      // of one example.
      for (int run = 0; run < 2; run++)
      {
         provider.clearVisitedDirs();
         assertEquals(new TreeSet<>(List.of("forms", "model.xml")), names(provider.getChildren(sample.toFile())));
      }
   }
}
