package de.dorrevia.mtext.client.talker.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.client.MTextFactoryUtil;
import de.dorrevia.mtext.client.impl.server.MTextServerApiOptions;
import de.dorrevia.mtext.client.talker.ClientCommunication;
import de.dorrevia.mtext.client.talker.ClientCommunicationFactory;
import de.dorrevia.mtext.client.talker.CommOptions;
import de.dorrevia.mtext.clientserver.DocumentLinesData;
import de.dorrevia.mtext.clientserver.MTextRequestData;
import de.dorrevia.mtext.clientserver.MTextTaskData;
import de.dorrevia.mtext.clientserver.TaskCopyDocumentData;
import de.dorrevia.mtext.clientserver.TaskCreateFolderData;
import de.dorrevia.mtext.clientserver.TaskCreateNewDocumentData;
import de.dorrevia.mtext.clientserver.TaskDeleteDocumentData;
import de.dorrevia.mtext.clientserver.TaskFolderListData;
import de.dorrevia.mtext.clientserver.TaskGetDocumentData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultDocHeaderList;
import de.dorrevia.mtext.clientserver.TaskResultDocument;
import de.dorrevia.mtext.clientserver.TaskResultInit;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.clientserver.TaskWriteDocHeaderData;
import de.dorrevia.mtext.clientserver.TaskWriteDocumentData;
import de.dorrevia.stubs.docserver.DocServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST talker against the document server stand-in, started on a free port: the login that
 * the client API's connect sends, and document and folder tasks as the client implementation
 * sends them.
 */
class RESTClientTalkerTest
{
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

	/** The communication as ServerFactoryImpl opens it, with the REST talker's Url option. */
	private static ClientCommunication connect() throws Exception
	{
		MTextFactoryUtil.init();
		Properties configuration = new Properties();
		configuration.setProperty("dorrevia.env.mtextclient.mtext.communication.rest.Url",
				"http://127.0.0.1:" + sServer.getPort());
		MTextServerApiOptions options = new MTextServerApiOptions();
		options.setProperties(configuration);
		CommOptions commOptions = options.getCommOptions();
		assertEquals(CommOptions.COMMTYPE_REST, commOptions.getCommType());
		return ClientCommunicationFactory.connect(commOptions, false);
	}

	private static TaskResultInit login(ClientCommunication comm, String password) throws Exception
	{
		TaskResultSet results = MTextFactoryUtil.sendInit(comm, "alice", password, false, true, false);
		return (TaskResultInit) results.getResult(0);
	}

	private static TaskResult run(ClientCommunication comm, TaskResultInit session, MTextTaskData task) throws Exception
	{
		MTextRequestData request = new MTextRequestData(session.getLoginId(), session.getGUID(),
				session.getServerTimeMillis(), session.getChecksum());
		request.addTaskData(task);
		TaskResultSet results = comm.execute(request, true);
		TaskResult result = results.getResult(0);
		assertEquals(0, result.getReturnCode(), result.getError());
		return result;
	}

	@Test
	void loginWithUserAndPassword() throws Exception
	{
		TaskResultInit init = login(connect(), "secret");
		assertEquals(0, init.getReturnCode());
		assertTrue(init.getUseServerApi());
	}

	@Test
	void wrongPasswordIsRefused() throws Exception
	{
		// ServerFactoryImpl turns return code 999 into LoginFailedException
		assertEquals(999, login(connect(), "wrong").getReturnCode());
	}

	@Test
	void savedDocumentIsReadBack() throws Exception
	{
		ClientCommunication comm = connect();
		TaskResultInit session = login(comm, "secret");

		TaskCreateNewDocumentData create = new TaskCreateNewDocumentData();
		create.setFolder("", -1);
		create.setDocument("letter", -1, -1);
		run(comm, session, create);

		TaskWriteDocumentData write = new TaskWriteDocumentData();
		write.setFolder("", -1);
		write.setDocument("letter", -1, -1);
		DocumentLinesData lines = write.getDocumentLines();
		lines.addMainTextContentLine("Dear reader,");
		lines.addMainTextContentLine("kind regards");
		run(comm, session, write);

		TaskGetDocumentData get = new TaskGetDocumentData();
		get.setFolder("", -1);
		get.setDocument("letter", -1, -1);
		get.setTransferContent(true);
		TaskResultDocument read = (TaskResultDocument) run(comm, session, get);
		assertEquals("letter", read.getDocHeader().getName());
		assertEquals(List.of("Dear reader,", "kind regards"), linesOf(read.getContent(0)));
	}

	@Test
	void documentsAreCopiedRenamedListedAndDeleted() throws Exception
	{
		ClientCommunication comm = connect();
		TaskResultInit session = login(comm, "secret");

		TaskCreateFolderData folder = new TaskCreateFolderData();
		folder.setFolder("jobs");
		folder.setParentPath("");
		run(comm, session, folder);

		TaskCreateNewDocumentData create = new TaskCreateNewDocumentData();
		create.setFolder("\\jobs", -1);
		create.setDocument("draft", -1, -1);
		run(comm, session, create);

		TaskCopyDocumentData copy = new TaskCopyDocumentData();
		copy.setFolder("\\jobs", -1);
		copy.setDocument("draft", -1, -1);
		copy.setTargetFolderName("\\jobs");
		copy.setTargetDocumentName("copy");
		run(comm, session, copy);

		TaskWriteDocHeaderData rename = new TaskWriteDocHeaderData();
		rename.setFolder("\\jobs", -1);
		rename.setDocument("draft", -1, -1);
		rename.setFolderName("\\jobs");
		rename.setDocumentName("final");
		assertEquals("final", ((TaskResultDocument) run(comm, session, rename)).getDocHeader().getName());

		TaskDeleteDocumentData delete = new TaskDeleteDocumentData();
		delete.setFolder("\\jobs", -1);
		delete.setDocument("copy", -1, -1);
		run(comm, session, delete);

		TaskFolderListData list = new TaskFolderListData();
		list.setFolder("\\jobs");
		list.setListType(1);
		TaskResultDocHeaderList headers = (TaskResultDocHeaderList) run(comm, session, list);
		assertEquals(1, headers.getCount());
		assertEquals("final", headers.getHeader(0).getName());
	}

	private static List<String> linesOf(DocumentLinesData content) throws Exception
	{
		List<String> result = new ArrayList<>();
		for (int i = 0; i < content.getMainTextContentLineCount(); i++)
			result.add(content.getMainTextContentLine(i));
		return result;
	}
}
