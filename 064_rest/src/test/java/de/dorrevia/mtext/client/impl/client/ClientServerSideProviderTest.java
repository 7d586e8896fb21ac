/*
 * Each test runs its own DocServer on the sample library and stops it in finally. The first test
 * takes the UI's server side provider for a session and checks that it belongs to that very
 * session. It then creates and closes a document in alice's home folder, finds it listed there,
 * reads its text back, and reads the first project's first template with its description. The
 * second test builds a project folder on disk with a template tree and sends it whole as a
 * complete activation package through the activation API. It then checks that a session connected
 * afterwards lists the project with the tree's description.
 */
package de.dorrevia.mtext.client.impl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.api.ResourceInformation;
import de.dorrevia.mtext.api.SearchTreeFolder;
import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.api.activation.MTextActivationServer;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.client.MTextFactory;
import de.dorrevia.mtext.client.impl.activation.ActivationPackageBuilderImpl;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.ui.IClientServerSideProvider;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.stubs.docserver.DocServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor windows of a client session work on the server: the UI gives the session its own
 * server side provider, whose folders, documents and template tree are the stand-in's.
 */
class ClientServerSideProviderTest
{
	@Test
	void theSessionsEditorWindowsKeepDocumentsAndTemplatesOnTheServer() throws Exception
	{
		DocServer server = new DocServer(0, "alice", "secret", new File("../stubs/docserver/library"));
		server.start();
		try
		{
			Properties configuration = new Properties();
			configuration.setProperty("dorrevia.env.mtextclient.mtext.communication.rest.Url",
					"http://127.0.0.1:" + server.getPort());
			MTextClient client = MTextFactory.connect("alice", "secret", configuration);
			// The provider is cast to IClientServerSideProvider to reach the session it was made
			// for. assertSame demands the identical client object, not an equal one.
			IServerSideProvider provider = UI.getInstance().getServerSideProvider(client);
			assertSame(client, ((IClientServerSideProvider) provider).getMTextCLient());

			// a document saved from an editor window is stored in the home folder and listed there
			DocumentName name = new DocumentName(new FolderName("\\alice"), "note");
			// The text becomes the content's main content, read from the reader with the encoding
			// UTF-8; the CRLF ends its only line.
			Content content = new Content();
			content.setMainContent(new StringReader("Written through the editor's provider\r\n"), "UTF-8");
			// Only the name and the content are given; every other argument is null or false. The
			// name puts the document in the folder \alice.
			provider.createDocument(null, null, name, null, content, null, null, false, false);
			// The document is closed before its folder is listed and before it is opened again
			// below.
			provider.closeDocument(name);
			// The home folder is found by walking from the root folder with the name's folder
			// name.
			IDocumentFolder home = provider.getRootDocumentFolder().getFolderByName(name.getFolderName());
			List<String> listed = new ArrayList<>();
			for (Iterator<IDocumentInformation> it = home.getDocumentList().iterator(); it.hasNext();)
				listed.add(it.next().getName().getName());
			// The folder must hold exactly this one document, so the listed names equal ["note"].
			assertEquals(List.of("note"), listed);
			// openDocument gives the content as a Reader. Its lines are joined with "\n", which
			// drops the CRLF, and contains keeps the check independent of line endings.
			String text = new BufferedReader(provider.openDocument(name, null, true).getContent().getDocumentContent())
					.lines().collect(Collectors.joining("\n"));
			assertTrue(text.contains("Written through the editor's provider"), text);

			// the template page reads the server's projects' template tree, with the tree's descriptions
			SearchTreeFolder project = provider.getTemplateSearchTreeRoot().getSubFolders().next();
			// Only the first project folder and its first resource are read, so the sample
			// library's tree must list Letter.template first, with the description "A plain
			// letter".
			ResourceInformation template = project.getResources().next();
			assertEquals("Letter.template", template.getName());
			assertEquals("A plain letter", template.getDescription());
			// The session is closed inside try, and the server is stopped in finally whether or
			// not the asserts pass.
			client.close();
		}
		finally
		{
			server.stop();
		}
	}

	/** A project folder activated whole, with its template tree, is on a new session's template page. */
	@Test
	void aNewSessionsTemplatePageListsAnActivatedProject(@TempDir Path folder) throws Exception
	{
		DocServer server = new DocServer(0, "alice", "secret", new File("../stubs/docserver/library"));
		server.start();
		try
		{
			// createDirectories makes Invoices/.templatetree, and getParent returns the Invoices
			// folder itself, which is the project folder.
			Path project = Files.createDirectories(folder.resolve("Invoices").resolve(".templatetree")).getParent();
			// Copying Demo's .project.configuration makes the folder a project. The template is
			// copied under the new name Reminder.template.
			Files.copy(Path.of("../stubs/docserver/library/Demo/.project.configuration"), project.resolve(".project.configuration"));
			Files.copy(Path.of("../stubs/docserver/library/Demo/Letter.template"), project.resolve("Reminder.template"));
			// templatetree.mst names the folder Invoices with id "invoices". The file
			// .templatetree/invoices.mst, named after that id, lists Reminder.template with the
			// description "A reminder", which the final asserts expect.
			Files.writeString(project.resolve("templatetree.mst"), "<folder name=\"Invoices\" id=\"invoices\"/>");
			Files.writeString(project.resolve(".templatetree/invoices.mst"), "<modellist><model name=\"Reminder.template\" dsc=\"A reminder\"/></modellist>");
			Properties configuration = new Properties();
			// Both the mtext and the activationserver keys get the same URL, so one configuration
			// serves the activation connect and the later client connect.
			for (String api : List.of("mtext", "activationserver"))
				configuration.setProperty("dorrevia.env.mtextclient." + api + ".communication.rest.Url", "http://127.0.0.1:" + server.getPort());
			MTextActivationServer activation = de.dorrevia.mtext.api.activation.MTextFactory.connect("alice", "secret", configuration);
			// A COMPLETE package named Invoices at version "1". addProject packs the whole folder,
			// and finishActivationPackage gets no activation date.
			ActivationPackageBuilderImpl builder = new ActivationPackageBuilderImpl("Invoices", "1", ActivationPackageType.COMPLETE);
			builder.addProject(project.toFile());
			activation.sendActivationPackages(List.of(builder.finishActivationPackage(null)));
			activation.close();

			// The client connects only after the package was sent and the activation session
			// closed.
			MTextClient client = MTextFactory.connect("alice", "secret", configuration);
			SearchTreeFolder invoices = null;
			// Every project folder is scanned, because the order of Invoices among the library's
			// own projects is not relied upon. If several were named Invoices, the last one found
			// would be kept.
			for (Iterator<SearchTreeFolder> it = UI.getInstance().getServerSideProvider(client).getTemplateSearchTreeRoot().getSubFolders(); it.hasNext();)
			{
				SearchTreeFolder projectFolder = it.next();
				if (projectFolder.getName().equals("Invoices"))
					invoices = projectFolder;
			}
			// The check fails here when no project folder named Invoices is listed.
			assertNotNull(invoices);
			ResourceInformation template = invoices.getResources().next();
			assertEquals("Reminder.template", template.getName());
			assertEquals("A reminder", template.getDescription());
			client.close();
		}
		finally
		{
			server.stop();
		}
	}
}
