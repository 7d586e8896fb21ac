/*
 * Exercises the client factory end to end against a DocServer. The server is started once for the
 * whole class on port 0 and stopped after all tests, and each connection's properties are built
 * from the port it picked. Work is done in jobs: a job is created and begun, given operations,
 * then executed. A document opened in one job is read only after being assigned to a later job.
 * The tests cover a refused login, a saved document read back line by line, and copy, rename and
 * delete checked by listing the folder.
 */
package de.dorrevia.mtext.client.impl.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.mtext.api.ChangeableDocumentContent;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.DocumentLine;
import de.dorrevia.mtext.api.DocumentLineIterator;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.TextLine;
import de.dorrevia.mtext.api.server.MTextFactory;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.stubs.docserver.DocServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client API (api.server.MTextFactory) over the REST talker against the document server
 * stand-in, started on a free port.
 */
class MTextServerTest
{
	/**
	 * Shared by every test and helper; startServer sets it before any test runs, so
	 * configuration() can read its port.
	 */
	private static DocServer sServer;

	@BeforeAll
	static void startServer() throws Exception
	{
		// Port 0 lets the server take a free port, read back through getPort(); the two strings
		// are the user and password that the successful logins use.
		sServer = new DocServer(0, "alice", "secret");
		sServer.start();
	}

	@AfterAll
	static void stopServer()
	{
		sServer.stop();
	}

	/**
	 * Returns a job that is already begun and pointed at the given folder, so operations by
	 * document name in it address that folder.
	 */
	private static ServerJob begin(MTextServer server, Folder folder) throws Exception
	{
		ServerJob job = server.createJob();
		job.begin();
		job.setCurrentFolder(folder);
		return job;
	}

	/**
	 * Builds fresh properties on each call, with the REST URL key set to the loopback address and
	 * the port the server chose.
	 */
	private static Properties configuration()
	{
		Properties configuration = new Properties();
		configuration.setProperty("dorrevia.env.mtextclient.mtext.communication.rest.Url",
				"http://127.0.0.1:" + sServer.getPort());
		return configuration;
	}

	@Test
	void wrongPasswordIsRefused()
	{
		// A password that differs from the one the server was started with must make connect fail
		// with LoginFailedException.
		assertThrows(LoginFailedException.class, () -> MTextFactory.connect("alice", "wrong", configuration()));
	}

	@Test
	void savedDocumentIsReadBack() throws Exception
	{
		MTextServer server = MTextFactory.connect("alice", "secret", configuration());
		ServerJob job = server.createJob();
		job.begin();
		PersistentTextDocument created = job.createPersistentTextDocument("letter", null);
		ChangeableDocumentContent content = (ChangeableDocumentContent) created.getDocumentContent();
		content.addTextLine("Dear reader,");
		content.addTextLine("kind regards");
		created.save();
		created.close();
		// The document is filled, saved and closed inside the job before execute runs the job's
		// work.
		job.execute();

		ServerJob reading = server.createJob();
		reading.begin();
		// The document is opened read-only in a second job, and its content is read only after
		// that job has executed.
		PersistentTextDocument opened = reading.openTextDocument("letter", DocumentAccessMode.SHARED_READ_ONLY, null);
		reading.execute();
		ServerJob after = server.createJob();
		after.begin();
		// The opened document is assigned to a fresh, begun job before its content is iterated.
		after.assignDocument(opened);
		List<String> lines = new ArrayList<>();
		DocumentLineIterator it = opened.getDocumentContent().getDocumentLineIterator();
		while (it.hasNext())
		{
			// Lines come back in the order they were added, each as a TextLine.
			DocumentLine line = (DocumentLine) it.next();
			lines.add(((TextLine) line).getText());
		}
		assertEquals(List.of("Dear reader,", "kind regards"), lines);
		server.close();
	}

	@Test
	void documentsAreCopiedRenamedDeletedAndListed() throws Exception
	{
		MTextServer server = MTextFactory.connect("alice", "secret", configuration());
		// A sub folder of the default folder holds this test's documents, so the final listing
		// contains just what the test leaves there.
		Folder folder = server.getDefaultFolder().createSubFolder("jobs");
		ServerJob job = begin(server, folder);
		job.createPersistentTextDocument("draft", null).close();
		job.execute();

		job = begin(server, folder);
		// Copy and rename are queued in one job, the copy of "draft" before it is renamed to
		// "final".
		job.copyPersistentTextDocument("draft", "copy", null);
		job.renamePersistentTextDocument("draft", "final", null);
		job.execute();
		job = begin(server, folder);
		job.deletePersistentTextDocument("copy", null);
		job.execute();

		// The folder is refreshed before listing so it reflects what the executed jobs changed.
		folder.refresh();
		List<String> names = new ArrayList<>();
		for (ReadOnlyListIterator<?> it = folder.getTextDocumentInformation(); it.hasNext();)
			names.add(((DocumentInformation) it.next()).getDocumentName());
		assertEquals(List.of("final"), names);
		server.close();
	}
}
