/*
 * Lists a library project folder with the generic resource type and checks that the provider
 * reports its single PNG file as an image rather than as generic.
 */
package de.dorrevia.mtext.format.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dorrevia.mtext.docstore.provider.ResourceInfoCollection;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

class FileClassResourceProviderTest {

    @Test
    void genericListingGivesEachFileItsOwnType(@TempDir Path root) throws Exception {
        // The file lies under lib/proj of the root directory given to the provider, the place the
        // listed lib folder name for project proj is expected to reach.
        Path project = Files.createDirectories(root.resolve("lib").resolve("proj"));
        Files.write(project.resolve("logo.png"), new byte[] { 1 });
        FileClassResourceProvider provider = new FileClassResourceProvider();
        provider.setRootPath(root.toString());

        List<ResourceInfo> infos = new ArrayList<>();
        provider.listResources(new ResourceInfoCollection(infos), new FolderName(FolderName.LIB_FOLDER_NAME, "proj"),
                null, ResourceType.GENERIC, null, false, null);

        // Exactly one entry shows that the folder was found and that the file was listed once.
        assertEquals(1, infos.size());
        assertEquals(ResourceType.IMAGE, infos.get(0).getResourceType());
    }
}
