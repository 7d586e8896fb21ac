/*
 * Starts a private PostgreSQL server from the first version found under /usr/lib/postgresql, in a
 * temporary folder on a free port, and runs its tools as external processes. Each connect runs
 * StorageCreator's automatic set-up and then builds a new server-side store. The tests check that
 * documents stored in one run are read in a later run, that listing and missing names behave, and
 * that package groups round-trip. When the JVM runs as root, the server tools run as the postgres
 * user. Without an installed server, every test is skipped.
 */
package de.dorrevia.mtext.docstore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.mtext.docstore.autoinit.LogReporter;
import de.dorrevia.mtext.docstore.autoinit.MTextDatabaseAdapter;
import de.dorrevia.mtext.docstore.autoinit.StorageCreator;
import de.dorrevia.mtext.docstore.options.DatabaseOptions;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.docstore.storage.DocumentDatabaseFactory;
import de.dorrevia.mtext.docstore.storage.PackageDatabase;
import de.dorrevia.mtext.docstore.storage.PackageDatabaseProvider;
import de.dorrevia.mtext.docstore.storage.PackageGroup;
import de.dorrevia.mtext.clientserver.updates.PackageType;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IGenericResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The document store on a PostgreSQL server that the test starts itself (initdb and pg_ctl in a
 * temporary folder, on a free port): the automatic set-up creates the tables from the shipped
 * scripts at the first connect, then the server-side store works on them. Skipped where no
 * PostgreSQL server is installed.
 */
class PostgreSQLDocumentStoreTest
{
    private static final FolderName FOLDER = FolderName.fromProjectName("letters");

    private static Path home;

    private static File bin;

    private static PGSimpleDataSource dataSource;

    @BeforeAll
    static void startServer() throws Exception
    {
        // listFiles returns null when the folder does not exist; the assumption then skips the
        // class instead of failing it.
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        Assumptions.assumeTrue(versions != null && versions.length > 0, "no PostgreSQL server installed");
        // Takes the first entry in directory listing order, so with several versions installed the
        // one chosen depends on the file system.
        bin = new File(versions[0], "bin");
        home = Files.createTempDirectory("pgstore");
        int port;
        // Port 0 lets the operating system pick a free port. The socket is closed at once so that
        // the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // The server refuses to run as root; it then runs as the postgres user, who owns the folder.
        boolean root = "root".equals(System.getProperty("user.name"));
        if (root)
            Files.setOwner(home, home.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
        // Creates the cluster in home/data with the superuser mtext and trust authentication, so
        // the data source below needs only a user name and no password.
        run(root, new File(bin, "initdb").getPath(), "-D", home + "/data", "-U", "mtext", "--auth=trust");
        // -w waits until the server accepts connections, and -l writes the server log to home/log.
        // -o sets the port, puts the socket in home and listens on localhost only.
        run(root, new File(bin, "pg_ctl").getPath(), "-D", home + "/data", "-w", "-l", home + "/log",
            "-o", "-p " + port + " -k " + home + " -c listen_addresses=localhost", "start");
        dataSource = new PGSimpleDataSource();
        dataSource.setServerNames(new String[] { "localhost" });
        dataSource.setPortNumbers(new int[] { port });
        dataSource.setDatabaseName("postgres");
        dataSource.setUser("mtext");
    }

    /**
     * Runs one command, prefixed with runuser when asPostgres is set. Its output and errors go
     * together into home/out-<program>, and a timeout or a non-zero exit raises an IOException
     * that carries that file's text.
     */
    private static void run(boolean asPostgres, String... command) throws IOException, InterruptedException
    {
        List<String> line = new ArrayList<>();
        if (asPostgres)
            line.addAll(List.of("runuser", "-u", "postgres", "--"));
        line.addAll(List.of(command));
        Process process = new ProcessBuilder(line).redirectErrorStream(true)
            .redirectOutput(new File(home.toFile(), "out-" + new File(command[0]).getName())).start();
        // The || stops early, so exitValue is called only after the process has ended; called
        // sooner, it would throw IllegalThreadStateException.
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0)
            throw new IOException(String.join(" ", line) + " failed: " + Files.readString(home.resolve("out-" + new File(command[0]).getName())));
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        // dataSource is set only after pg_ctl start has succeeded, so a skipped or failed start
        // does not attempt a stop.
        if (dataSource != null)
            run("root".equals(System.getProperty("user.name")), new File(bin, "pg_ctl").getPath(), "-D", home + "/data", "-m", "fast", "stop");
    }

    /** One run of a program: the set-up check at connect, then a server-side store of its own. */
    private static ServerSideResourceStore connect() throws Exception
    {
        DatabaseOptions options = new DatabaseOptions();
        options.setDatabaseType("PostgreSQL");
        options.setDatabaseSchema("public");
        // With auto-create on, ensureStorageVersion creates the tables from the scripts when they
        // are missing.
        options.setAutoCreate(true);
        // Runs on every connect. The second connect in the first test finds the tables already
        // present and must keep the stored data.
        StorageCreator.ensureStorageVersion(dataSource, new MTextDatabaseAdapter(options), new LogReporter());
        // The schema given here must match setDatabaseSchema above.
        ServerSideResourceStore store = new ServerSideResourceStoreFactory(dataSource, "public",
            DocumentDatabaseFactory.getIdFromName("PostgreSQL")).createResourceStore();
        store.connect();
        return store;
    }

    private static void store(IResourceProvider provider, DocumentName name, String content) throws Exception
    {
        IResourceStorage storage = provider.getStorage();
        IResourceStorage.IResourceHandle handle = storage.storeResource(name, "title", "description",
            ResourceType.GENERIC, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
            IResourceStorage.NO_CONTENT_INPUTSTREAM, null);
        storage.commitResourceChanges(new IResourceStorage.IResourceHandle[] { handle }, null, true);
    }

    private static String read(IResourceProvider provider, DocumentName name) throws Exception
    {
        // Always loads from FOLDER, which holds because every name in these tests is in FOLDER.
        IGenericResource resource = provider.loadResource(FOLDER, name, ResourceType.GENERIC);
        try (InputStream in = (InputStream) resource.getData())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void theFirstConnectCreatesTheTablesAndALaterRunReadsWhatWasStored() throws Exception
    {
        DocumentName letter = new DocumentName(FOLDER, "letter.txt");
        DocumentName note = new DocumentName(FOLDER, "note.txt");
        ServerSideResourceStore first = connect();
        try
        {
            IResourceProvider provider = first.getResourceProvider();
            store(provider, letter, "Dear customer");
            store(provider, note, "Remember the invoice");
            assertEquals("Dear customer", read(provider, letter));

            List<String> names = new ArrayList<>();
            List<ResourceInfo> infos = new ArrayList<>();
            // Fills the given list with the folder's GENERIC resources.
            provider.listResources(infos, FOLDER, ResourceType.GENERIC);
            infos.forEach(info -> names.add(info.getName().getName()));
            // Sorted by natural order so the check does not depend on the listing order.
            names.sort(null);
            assertEquals(List.of("letter.txt", "note.txt"), names);
            // A name that was never stored must throw ResourceNotFoundException, not return a
            // resource.
            assertThrows(ResourceNotFoundException.class, () -> read(provider, new DocumentName(FOLDER, "missing.txt")));
        }
        finally
        {
            first.disconnect();
        }

        // A store built from scratch after the first one disconnected, so the read proves the data
        // was kept in the database.
        ServerSideResourceStore second = connect();
        try
        {
            assertEquals("Remember the invoice", read(second.getResourceProvider(), note));
        }
        finally
        {
            second.disconnect();
        }
    }

    @Test
    void aPackageGroupIsWrittenAndReadBack() throws Exception
    {
        ServerSideResourceStore store = connect();
        try
        {
            // The test relies on the store's database also implementing PackageDatabaseProvider.
            PackageDatabase packages = ((PackageDatabaseProvider) store.getDatabase()).getPackageDatabase();
            long id = packages.getNextPackageGroupId();
            packages.writePackageGroup(new PackageGroup(id, "release", "1.0", 1, "guid", "admin", new Date(),
                null, null, new Date(), "first release", null, PackageType.COMPLETE));

            // Expects exactly one group name, so no other test may write package groups into this
            // shared server.
            assertArrayEquals(new String[] { "release" }, packages.getPackageGroupNames());
            assertEquals("first release", packages.getPackageGroupsByName("release")[0].getDescription());
        }
        finally
        {
            store.disconnect();
        }
    }
}
