/*
 * Exercises folder and document storage, activation and library reading of a DocServer through the
 * client API. One server without a library serves most tests, and each test opens its own client
 * session through a REST URL property keyed by API name. The save helper writes one version per
 * call: it creates a document with versioning on, or it reopens an existing one in one job and
 * edits and saves it in a second job, adding a line to the earlier content. The tests share one
 * store, so each works in a folder of its own name; the library test starts its own server over
 * the library folder.
 */
package de.dorrevia.mtext.client.impl.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.api.ChangeableDocumentContent;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentLineIterator;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderNotEmptyException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.TextLine;
import de.dorrevia.mtext.api.activation.MTextActivationServer;
import de.dorrevia.mtext.api.server.MTextFactory;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.stubs.docserver.DocServer;

import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The store work of the document server stand-in through the client API: folders,
 * documents with versions, list, rename, read a version back by id, folder deletion; activation
 * state, user list and the activation messages.
 */
class DocServerStoreTest
{
	/**
	 * Started without a library folder, which is why libraryIsReadThroughTheClient starts a server
	 * of its own.
	 */
	private static DocServer sServer;

	@BeforeAll
	static void startServer() throws Exception
	{
		sServer = new DocServer(0, "alice", "secret");
		sServer.start();
	}

	@AfterAll
	static void stopServer()
	{
		sServer.stop();
	}

	/**
	 * The key is built from the API name, e.g. "mtext" gives
	 * dorrevia.env.mtextclient.mtext.communication.rest.Url for MTextFactory.connect, and
	 * "activationserver" gives the key the activation factory reads.
	 */
	private static Properties configuration(String api)
	{
		return configuration(api, sServer);
	}

	private static Properties configuration(String api, DocServer server)
	{
		Properties configuration = new Properties();
		configuration.setProperty("dorrevia.env.mtextclient." + api + ".communication.rest.Url",
				"http://127.0.0.1:" + server.getPort());
		return configuration;
	}

	/**
	 * Every job is scoped to the given folder, so document names resolve inside it.
	 */
	private static ServerJob begin(MTextServer server, Folder folder) throws Exception
	{
		ServerJob job = server.createJob();
		job.begin();
		job.setCurrentFolder(folder);
		return job;
	}

	/** Saves one more version of the document, its content the lines so far and the line given. */
	private static PersistentTextDocument save(MTextServer server, Folder folder, String name, String line, boolean create)
			throws Exception
	{
		// With create false the document is opened and loaded by executing one job, then attached
		// to a fresh job for the edit and save.
		ServerJob job = begin(server, folder);
		PersistentTextDocument document;
		if (create)
		{
			document = job.createPersistentTextDocument(name, null);
			// each save keeps the earlier versions
			document.setVersioning(true);
		}
		else
		{
			document = job.openTextDocument(name, DocumentAccessMode.READ_WRITE, null);
			job.execute();
			job = begin(server, folder);
			job.assignDocument(document);
		}
		((ChangeableDocumentContent) document.getDocumentContent()).addTextLine(line);
		document.save();
		document.close();
		job.execute();
		// The returned document is already closed; callers use only its id.
		return document;
	}

	/**
	 * Callers must first assign the document to a begun job, as every use here does.
	 */
	private static List<String> lines(PersistentTextDocument document)
	{
		List<String> lines = new ArrayList<>();
		for (DocumentLineIterator it = document.getDocumentContent().getDocumentLineIterator(); it.hasNext();)
			lines.add(((TextLine) it.next()).getText());
		return lines;
	}

	@Test
	void foldersDocumentsAndVersionsAreKept() throws Exception
	{
		MTextServer server = MTextFactory.connect("alice", "secret", configuration("mtext"));
		Folder folder = server.getDefaultFolder().createSubFolder("letters");
		PersistentTextDocument first = save(server, folder, "first", "one", true);
		save(server, folder, "first", "two", false);
		save(server, folder, "second", "three", true);
		save(server, folder, "second", "four", false);
		// A saved document has an id other than -1; the id is used later to open an older version.
		assertNotEquals(-1, first.getDocumentId());

		// The renamed Folder object still answers in this session.
		folder.rename("post");
		assertTrue(folder.isDocumentExisting("second"));
		server.close();
		// the renamed folder as a new session sees it
		server = MTextFactory.connect("alice", "secret", configuration("mtext"));
		Folder renamed = null;
		for (ReadOnlyListIterator<?> it = server.getDefaultFolder().getSubFolders(); it.hasNext();)
		{
			Folder next = (Folder) it.next();
			if (next.getName().equals("post"))
				renamed = next;
		}
		List<String> names = new ArrayList<>();
		DocumentInformation information = null;
		for (ReadOnlyListIterator<?> it = renamed.getTextDocumentInformation(); it.hasNext();)
		{
			DocumentInformation next = (DocumentInformation) it.next();
			names.add(next.getDocumentName());
			if (next.getDocumentName().equals("first"))
				information = next;
		}
		// Both documents are listed, in the order they were created.
		assertEquals(List.of("first", "second"), names);

		List<DocumentVersion> versions = new ArrayList<>();
		information.getDocumentVersions().forEachRemaining(versions::add);
		// Two saves of "first" with versioning on give two versions; versions.get(0) reads back as
		// just "one", so it is the older one.
		assertEquals(2, versions.size());
		// The "documentVersion" entry selects which version the open returns.
		OpenTextDocumentConfiguration older = new OpenTextDocumentConfiguration();
		older.put("documentVersion", versions.get(0));
		ServerJob job = begin(server, renamed);
		PersistentTextDocument read = job.openTextDocument(first.getDocumentId(), DocumentAccessMode.SHARED_READ_ONLY, older);
		job.execute();
		begin(server, renamed).assignDocument(read);
		assertEquals(List.of("one"), lines(read));

		// An empty folder can be deleted, but "post" still holds documents, so deleting it throws
		// FolderNotEmptyException.
		Folder empty = renamed.createSubFolder("empty");
		empty.delete();
		assertThrows(FolderNotEmptyException.class, renamed::delete);
		server.close();
	}

	@Test
	void renamedFolderIsListedAndDeletedInTheSameSession() throws Exception
	{
		MTextServer server = MTextFactory.connect("alice", "secret", configuration("mtext"));
		Folder parent = server.getDefaultFolder().createSubFolder("drafts");
		Folder folder = parent.createSubFolder("week");
		// Listing before the rename and refreshing after it checks that a listing already fetched
		// in this session shows the new name.
		parent.getSubFolders();
		folder.rename("month");
		assertEquals("month", folder.getName());
		parent.refresh();
		List<String> names = new ArrayList<>();
		for (ReadOnlyListIterator<?> it = parent.getSubFolders(); it.hasNext();)
			names.add(((Folder) it.next()).getName());
		assertEquals(List.of("month"), names);
		// The child is deleted first, so the parent is empty when it is deleted.
		folder.delete();
		parent.delete();
		server.close();
	}

	@Test
	void activationStateUsersAndMessagesAnswer() throws Exception
	{
		MTextServer server = MTextFactory.connect("alice", "secret", configuration("mtext"));
		// The server knows one user, the login it was started with.
		assertEquals(1, ((MTextImpl) server).getUserInformationProvider().getCount());
		// user properties are not kept: a typed answer, and the connection stays open
		assertNotNull(((MTextImpl) server).getUserLoginIds());
		assertNotNull(server.getCurrentUser());
		server.close();

		MTextActivationServer activation = de.dorrevia.mtext.api.activation.MTextFactory.connect("alice", "secret",
				configuration("activationserver"));
		// A fresh server reports no running activations.
		assertEquals(0, activation.getActivationState().getRunningCount());
		// An empty package stream is refused with an IOException.
		IOException refused = assertThrows(IOException.class,
				() -> activation.createActivationPackage(new Date(), new ByteArrayInputStream(new byte[0])));
		// The message must not name the client implementation class; String.valueOf covers a null
		// message.
		assertFalse(String.valueOf(refused.getMessage()).contains("MTextActivationServerImpl."));
	}

	@Test
	void libraryIsReadThroughTheClient() throws Exception
	{
		// A separate server over the library folder; it is stopped in the finally block, so its
		// port is freed even when an assertion fails.
		DocServer library = new DocServer(0, "alice", "secret", new File("../stubs/docserver/library"));
		library.start();
		try
		{
			MTextServer server = MTextFactory.connect("alice", "secret", configuration("mtext", library));
			var provider = ((MTextServerImpl) server).getInternalResourceProvider();
			// Listing the library root non-recursively must include the Demo project folder.
			assertTrue(List.of(provider.listSubfolders(FolderName.LIB_FOLDER_NAME, false)).contains(new FolderName("\\library\\Demo")));
			// The formatter configuration is read through the same provider, and its preview
			// destination renders to the intermediate format the print-list test checks.
			assertEquals("application/X-mtext-intermediate-format", new ResourceProviderFormatterConfigurationProvider(provider)
					.getFormatterConfiguration().getDestination("preview").getRendererMimeType());
			// a classic model of the library, as the classic core loads it
			assertTrue(new String(((de.dorrevia.mtext.docstore.resource.DocumentResource) provider.loadResource(
					FolderName.fromProjectName("Demo"), DocumentName.fromPath("#Greeting"), ResourceType.MODEL))
					.getContent().getMainContentBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("greeting model"));
			// a library document opened by its name lies in its folder and has one version
			ServerJob job = server.createJob();
			job.begin();
			PersistentTextDocument letter = job.openTextDocument("\\library\\Demo\\Letter.template",
					DocumentAccessMode.SHARED_READ_ONLY, null);
			job.execute();
			job = server.createJob();
			job.begin();
			job.assignDocument(letter);
			DocumentInformation information = letter.getDocumentInformation();
			// A library document opened by path reports the library folder as its own.
			assertEquals("\\library\\Demo", information.getFolder().getQualifiedName());
			List<DocumentVersion> versions = new ArrayList<>();
			information.getDocumentVersions().forEachRemaining(versions::add);
			assertEquals(1, versions.size());
			server.close();
		}
		finally
		{
			library.stop();
		}
	}

	@Test
	void versioningDescriptionAndHeaderReadBack() throws Exception
	{
		MTextServer server = MTextFactory.connect("alice", "secret", configuration("mtext"));
		Folder folder = server.getDefaultFolder().createSubFolder("headers");
		// Runs once with versioning and once without, each time under its own document name.
		for (boolean versioning : new boolean[] { true, false })
		{
			String name = versioning ? "kept" : "replaced";
			ServerJob job = begin(server, folder);
			PersistentTextDocument document = job.createPersistentTextDocument(name, null);
			document.setVersioning(versioning);
			document.setDocumentDescription("about " + name);
			((ChangeableDocumentContent) document.getDocumentContent()).addTextLine("one");
			document.save();
			document.close();
			job.execute();
			// The second save goes through the helper with create false, so the document keeps the
			// versioning flag it was created with.
			save(server, folder, name, "two", false);

			job = begin(server, folder);
			PersistentTextDocument read = job.openTextDocument(name, DocumentAccessMode.SHARED_READ_ONLY, null);
			job.execute();
			begin(server, folder).assignDocument(read);
			DocumentInformation information = read.getDocumentInformation();
			assertEquals(versioning, information.isVersioning());
			assertEquals("about " + name, information.getDocumentDescription());
			List<DocumentVersion> versions = new ArrayList<>();
			information.getDocumentVersions().forEachRemaining(versions::add);
			// without versioning a save replaces the newest version
			assertEquals(versioning ? 2 : 1, versions.size());

			job = begin(server, folder);
			// Looking the document up by id yields its qualified name, e.g. the folder path + "\"
			// + "kept", and its creator, which must be the session's login.
			DocumentInformation byId = job.getDocumentInformation(read.getDocumentId(), null);
			job.execute();
			assertEquals(folder.getQualifiedName() + "\\" + name, byId.getQualifiedDocumentName());
			assertEquals("alice", byId.getCreationPrincipal().getName());
		}
		server.close();
	}
}
