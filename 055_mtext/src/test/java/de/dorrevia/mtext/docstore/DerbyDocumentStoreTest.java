/*
 * Runs the document store on an embedded Derby database in a temporary folder. One provider pair
 * is built once for all tests. Documents are stored and committed through the storage API, then
 * read back through the provider, through a second server-side store opened on the same files, and
 * through a name query. The tests also check the synchronization state and property value
 * descriptors directly on a borrowed database. All tests share one database, so each test uses its
 * own document names.
 */
package de.dorrevia.mtext.docstore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.model.StringListFilter;
import de.dorrevia.mtext.docstore.provider.DocumentDatabaseResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.docstore.storage.DocumentDatabase;
import de.dorrevia.mtext.docstore.storage.DocumentDatabaseFactory;
import de.dorrevia.mtext.docstore.storage.PropertyDescriptor;
import de.dorrevia.mtext.editor.ui.DerbyDocumentDatabaseProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IGenericResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The document store on an embedded Derby database, joined as the local cache joins it: a
 * DerbyDocumentDatabaseProvider under a DocumentDatabaseResourceProvider. The database and its
 * tables are created on the first connect.
 */
class DerbyDocumentStoreTest
{
    /**
     * Every test writes into this one project folder. Because the database lasts for the whole
     * class, the tests keep their data apart by document name.
     */
    private static final FolderName FOLDER = FolderName.fromProjectName("demo");

    @TempDir
    static Path derbyHome;

    private static DerbyDocumentDatabaseProvider databaseProvider;

    private static IResourceProvider provider;

    @BeforeAll
    static void createStore()
    {
        // Derby reads this property when it boots, so it must be set before the first connect. It
        // sends derby.log into the temporary folder.
        System.setProperty("derby.stream.error.file", new File(derbyHome.toFile(), "derby.log").getPath());
        // No connection is opened here; as the class comment says, the database and its tables are
        // created on the first connect.
        databaseProvider = new DerbyDocumentDatabaseProvider(derbyHome.toFile(), "", "", "DerbyLocalCache");
        provider = new DocumentDatabaseResourceProvider(databaseProvider);
    }

    @AfterAll
    static void closeStore()
    {
        // Runs once after all tests and releases what the provider holds.
        databaseProvider.cleanup();
    }

    private static void store(DocumentName name, String content) throws Exception
    {
        IResourceStorage storage = provider.getStorage();
        // The content becomes the document data, with NO_CONTENT_INPUTSTREAM given for the second
        // stream and null for the last argument.
        IResourceStorage.IResourceHandle handle = storage.storeResource(name, "title", "description",
            ResourceType.GENERIC, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
            IResourceStorage.NO_CONTENT_INPUTSTREAM, null);
        // Commits the single handle as a batch of one; the reads in the tests rely on this commit.
        storage.commitResourceChanges(new IResourceStorage.IResourceHandle[] { handle }, null, true);
    }

    private static String read(IResourceProvider resourceProvider, DocumentName name) throws Exception
    {
        IGenericResource resource = resourceProvider.loadResource(name.getFolderName(), name, ResourceType.GENERIC);
        // getData returns Object, which is cast to InputStream for this GENERIC resource;
        // try-with-resources closes it after reading.
        try (InputStream in = (InputStream) resource.getData())
        {
            // Decodes as UTF-8, the same charset that store used to encode.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void storesADocumentAndReadsItBackAlsoThroughTheServerSideStore() throws Exception
    {
        DocumentName name = new DocumentName(FOLDER, "greeting.txt");
        store(name, "Hello, store");

        assertEquals("Hello, store", read(provider, name));

        // The server side opens the same database through DocumentDatabaseFactory and reads
        // through the decorators of DefaultResourceProvider.
        EmbeddedDataSource dataSource = new EmbeddedDataSource();
        // The test relies on mxcsDb being the folder the provider created under derbyHome, so this
        // data source opens the same database files.
        dataSource.setDatabaseName(new File(derbyHome.toFile(), "mxcsDb").getPath());
        // The "MXCS" schema and the id for "derby" select the tables and dialect that the
        // server-side store reads.
        ServerSideResourceStore store = new ServerSideResourceStoreFactory(dataSource, "MXCS",
            DocumentDatabaseFactory.getIdFromName("derby")).createResourceStore();
        // The server-side store is connected explicitly and disconnected in finally, so its
        // connection does not stay open for later tests.
        store.getDatabase().connect();
        try
        {
            assertEquals("Hello, store", read(store.getResourceProvider(), name));
        }
        finally
        {
            store.getDatabase().disconnect();
        }
    }

    @Test
    void aStoredNewVersionReplacesTheContent() throws Exception
    {
        DocumentName name = new DocumentName(FOLDER, "versions.txt");
        store(name, "first");
        // The second store uses the same name, so the read must return the newer content.
        store(name, "second");

        assertEquals("second", read(provider, name));
    }

    @Test
    void aQueryWithANameFilterFindsTheStoredDocument() throws Exception
    {
        store(new DocumentName(FOLDER, "found.txt"), "a");
        store(new DocumentName(FOLDER, "other.txt"), "b");

        // Only the exact name passes the EQUAL filter, so other.txt and the documents of other
        // tests in the same folder are excluded; the expected size of 1 depends on this.
        List<ResourceInfo> result = provider.executeQuery(new FolderName[] { FOLDER }, false, null,
            ResourceType.GENERIC, new StringListFilter(FilterField.NAME, ListFilterComparison.EQUAL, "found.txt", true, true));

        assertEquals(1, result.size());
        assertEquals("found.txt", result.get(0).getName().getName());
    }

    @Test
    void aNewSynchronizationStateKeepsItsResultData() throws Exception
    {
        DocumentDatabase database = databaseProvider.borrowDatabaseInstance();
        try
        {
            // A null first argument creates a new state, and its returned id is used to read the
            // state back.
            String id = database.setSynchronizationState(null, "DONE", "42 files");

            assertEquals("42 files", database.getSynchronizationState(id).resultData());
        }
        finally
        {
            // Returned in finally so that a failed assertion does not keep the borrowed instance.
            databaseProvider.returnDatabaseInstance(database);
        }
    }

    @Test
    void propertyValueDescriptionsAreStoredAndChanged() throws Exception
    {
        DocumentDatabase database = databaseProvider.borrowDatabaseInstance();
        try
        {
            database.storeDocumentPropertyValueDescriptors("COLOUR", Locale.GERMAN, new PropertyDescriptor[] {
                new PropertyDescriptor("r", "rot", Locale.GERMAN), new PropertyDescriptor("g", "gruen", Locale.GERMAN) });
            // This second call for the same property and locale passes only "g". The assertion
            // expects "r" still to read "rot", so storing updates the given values and keeps the
            // others.
            database.storeDocumentPropertyValueDescriptors("COLOUR", Locale.GERMAN, new PropertyDescriptor[] {
                new PropertyDescriptor("g", "grün", Locale.GERMAN) });

            Iterator<PropertyDescriptor> stored = database.getDocumentPropertyValueDescriptors("COLOUR", Locale.GERMAN);
            // Slot 0 takes the value "r" and slot 1 takes any other, so the order of the iterator
            // does not matter; a third value would overwrite slot 1.
            String[] descriptions = new String[2];
            while (stored.hasNext())
            {
                PropertyDescriptor descriptor = stored.next();
                descriptions["r".equals(descriptor.getPropertyValue()) ? 0 : 1] = descriptor.getValueDescription();
            }
            // The message prints the actual array when the check fails.
            assertArrayEquals(new String[] { "rot", "grün" }, descriptions, Arrays.toString(descriptions));
        }
        finally
        {
            databaseProvider.returnDatabaseInstance(database);
        }
    }
}
