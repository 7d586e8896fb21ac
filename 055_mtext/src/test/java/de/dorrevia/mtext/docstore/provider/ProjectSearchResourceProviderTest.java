package de.dorrevia.mtext.docstore.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.mtext.editor.ui.DerbyDocumentDatabaseProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A name that lies in a project is loaded through the project search only when that project is the
 * base's own project or one it references; a base may be a subfolder of its project, as the
 * data node subtypes loader passes the folder of the document it loads.
 */
class ProjectSearchResourceProviderTest
{
    @TempDir
    Path derbyHome;

    @Test
    void aNameInTheBaseFoldersOwnProjectLoadsAndOneInAnUnreferencedProjectDoesNot() throws Exception
    {
        System.setProperty("derby.stream.error.file", new File(derbyHome.toFile(), "derby.log").getPath());
        DerbyDocumentDatabaseProvider database = new DerbyDocumentDatabaseProvider(derbyHome.toFile(), "", "", "DerbyLocalCache");
        try
        {
            IResourceProvider store = new DocumentDatabaseResourceProvider(database);
            FolderName sub = FolderName.fromProjectName("demo").addSubFolder("sub");
            DocumentName own = new DocumentName(sub, "data-node-subtypes.conf.xml");
            DocumentName elsewhere = new DocumentName(FolderName.fromProjectName("other"), "data-node-subtypes.conf.xml");
            IResourceStorage storage = store.getStorage();
            for (DocumentName name : new DocumentName[] { own, elsewhere })
            {
                storage.commitResourceChanges(new IResourceStorage.IResourceHandle[] { storage.storeResource(name, "t", "d",
                    ResourceType.GENERIC, new ByteArrayInputStream("<DataNodeSubtypes/>".getBytes(StandardCharsets.UTF_8)),
                    IResourceStorage.NO_CONTENT_INPUTSTREAM, null) }, null, true);
            }
            IResourceProvider provider = new ProjectSearchResourceProvider(store);

            assertEquals(own, provider.loadResource(sub, own, ResourceType.GENERIC).getName());
            assertThrows(ResourceNotInAnyReferencedProjectsException.class,
                () -> provider.loadResource(sub, elsewhere, ResourceType.GENERIC));
        }
        finally
        {
            database.cleanup();
        }
    }
}
