package de.dorrevia.mtext.workbench.controlcenter.activation;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.docstore.provider.DocumentDatabaseResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.ui.DerbyDocumentDatabaseProvider;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.activation.ActivationPackage;
import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.api.activation.SendActivationPackageException;
import de.dorrevia.mtext.clientserver.updates.ProjectPackageDependencies;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.oidc.OIDCAuthSupportInstance;
import de.dorrevia.mtext.workbench.common.oidcauth.OIDCAuthSupportImpl;
import de.dorrevia.mtext.workbench.controlcenter.handler.RefreshResourceCachesHandler;
import de.dorrevia.mtext.workbench.controlcenter.handler.SendActivationPackageHandler;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderViewContentProvider;
import de.dorrevia.mtext.workbench.controlcenter.views.IActivationServerProvider;
import de.dorrevia.mtext.workbench.controlcenter.wizard.CreateLocalCacheWizard;
import de.dorrevia.mtext.workbench.controlcenter.wizard.CreateLocalCacheWizardPage;
import de.dorrevia.stubs.docserver.DocServer;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.NullProgressMonitor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Register a server and connect: a server connection file (.serverconfig) as the server
 * descriptor wizard writes it is read by ServerDescriptorFactory, and the descriptor connects to
 * the document server stand-in (started on a free port) with the user's name and password.
 * ServerDescriptor.connect hands the registry update to the display thread, so the test runs on
 * the X display that surefire names (DISPLAY), with an Xvfb of its own where none serves it.
 * The Control Center's server jobs run here too, on the same display and stand-in, through
 * the classes below their dialogs: the folder tree's content provider, the send handler's
 * permission check and ServerDescriptor.sendPackages, the resource cache refresh; and the local
 * cache and the user list, from the stand-in's library and its one user.
 */
class ServerDescriptorConnectTest
{
	private static DocServer sServer;

	private static Process sXvfb;

	@BeforeAll
	static void start() throws Exception
	{
		String display = System.getenv("DISPLAY");
		assumeTrue(display != null && display.startsWith(":"), "no X display named");
		Path socket = Paths.get("/tmp/.X11-unix/X" + display.substring(1));
		if (!Files.exists(socket))
		{
			try
			{
				// it ends by itself when the JVM's connections close; ending it earlier ends the JVM,
				// whose toolkit exits when it loses its display
				sXvfb = new ProcessBuilder("Xvfb", display, "-nolisten", "tcp", "-terminate").redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			}
			catch (java.io.IOException e)
			{
				assumeTrue(false, "no Xvfb here");
			}
			for (int i = 0; i < 100 && !Files.exists(socket); i++)
				Thread.sleep(100);
		}
		assumeTrue(Files.exists(socket), "the X display does not answer");
		// the workbench's OIDC support, which disconnect resets (the common plug-in's part)
		OIDCAuthSupportInstance.getInstance().set(new OIDCAuthSupportImpl());
		sServer = new DocServer(0, "alice", "secret", new File("../stubs/docserver/library"));
		sServer.start();
	}

	@AfterAll
	static void stop()
	{
		if (sServer != null)
			sServer.stop();
	}

	private static ServerDescriptor readDescriptor() throws Exception
	{
		String serverConfig = "<configuration name=\"stand-in\">"
				+ "<description>the document server stand-in</description>"
				+ "<mtextclient><defaults>REST</defaults><communication><Url>http://127.0.0.1:" + sServer.getPort()
				+ "</Url></communication></mtextclient>"
				+ "</configuration>";
		return new ServerDescriptorFactory().getConfiguration(new StringReader(serverConfig));
	}

	@Test
	void connectsWithTheUsersPasswordAndDisconnects() throws Exception
	{
		ServerDescriptor descriptor = readDescriptor();
		assertEquals("stand-in", descriptor.getName());
		assertEquals("the document server stand-in", descriptor.getDescription());

		descriptor.connect("alice", "secret");
		assertTrue(descriptor.isConnected());
		assertEquals("alice", descriptor.getMText().getCurrentUser().getLoginId());

		descriptor.disconnect();
		assertFalse(descriptor.isConnected());
	}

	@Test
	void aWrongPasswordIsRefused() throws Exception
	{
		ServerDescriptor descriptor = readDescriptor();
		assertThrows(LoginFailedException.class, () -> descriptor.connect("alice", "wrong"));
		assertFalse(descriptor.isConnected());
	}

	@Test
	void aFileThatStartsWithACommentIsRead() throws Exception
	{
		ServerDescriptor descriptor = new ServerDescriptorFactory().getConfiguration(new StringReader(
				"<!-- test server --><configuration name=\"test\"><mtextclient><defaults>REST</defaults></mtextclient></configuration>"));
		assertEquals("test", descriptor.getName());
		assertEquals("REST", descriptor.getServerType());
	}

	/** The registry reads every file with one factory. */
	@Test
	void aFileWithoutDefaultsGetsNoServerTypeFromTheFileBefore() throws Exception
	{
		ServerDescriptorFactory factory = new ServerDescriptorFactory();
		factory.getConfiguration(new StringReader(
				"<configuration name=\"a\"><mtextclient><defaults>REST</defaults></mtextclient></configuration>"));
		assertNull(factory.getConfiguration(new StringReader("<configuration name=\"b\"/>")).getServerType());
	}

	/** A folder created below the root folder, as CreateFolderHandler does, shows in the folder tree. */
	@Test
	void aCreatedFolderIsListedInTheFolderTree() throws Exception
	{
		ServerDescriptor descriptor = readDescriptor();
		descriptor.connect("alice", "secret");
		MTextActivationServer server = (MTextActivationServer) descriptor.getMText();
		FolderViewContentProvider tree = new FolderViewContentProvider(new IActivationServerProvider()
		{
			public MTextActivationServer getMTextActivationServer()
			{
				return server;
			}

			public void handleCommunicationError(MTextRuntimeException e)
			{
				throw e;
			}
		}, false, false);
		Object[] roots = tree.getElements(server);
		assertEquals(2, roots.length); // the root folder and the favourites root
		AbstractFolder root = (AbstractFolder) roots[0];
		root.createSubFolder("Letters");
		// FolderView.refreshFolderTree refreshes the root folder before the tree reads it again
		server.getRootFolder().refresh();
		assertTrue(Arrays.stream(tree.getChildren(root)).anyMatch(f -> "Letters".equals(((AbstractFolder) f).getName())));
		descriptor.disconnect();
	}

	/**
	 * The send command is enabled for a user with package rights, and a package as the client's
	 * package builder makes it is taken by the server and listed in its package groups.
	 */
	@Test
	void aSentPackageIsListed() throws Exception
	{
		ServerDescriptor descriptor = readDescriptor();
		descriptor.connect("alice", "secret");
		SendActivationPackageHandler.CheckPermissionVisitor permission = new SendActivationPackageHandler.CheckPermissionVisitor();
		permission.visit(false, descriptor);
		assertTrue(permission.isPermited());
		de.dorrevia.mtext.client.impl.activation.ActivationPackageBuilderImpl builder =
				new de.dorrevia.mtext.client.impl.activation.ActivationPackageBuilderImpl("Letters", "1.0.0", ActivationPackageType.UPDATE);
		builder.addResource("", "letter.txt", new java.io.ByteArrayInputStream(new byte[] { 'x' }));
		descriptor.sendPackages(new ActivationPackage[] { builder.finishActivationPackage(null) });
		assertTrue(((de.dorrevia.mtext.internalapi.activation.MTextActivationServer) descriptor.getMText())
				.getPackageGroupByName("Letters") != null);
		descriptor.disconnect();
	}

	/**
	 * The resource cache refresh of the handler reaches the server, which takes it (it keeps no
	 * caches); a task that it didn't know or read would come back as an error.
	 */
	@Test
	void resourceCachesAreRefreshed() throws Exception
	{
		ServerDescriptor descriptor = readDescriptor();
		descriptor.connect("alice", "secret");
		assertDoesNotThrow(() -> new RefreshResourceCachesHandler().refreshResourceCaches(descriptor));
		descriptor.disconnect();
	}

	/**
	 * The server's projects (the stand-in's library folders with a project configuration, and
	 * those activated) are offered, and the local cache wizard's preload stores the projects'
	 * resources in an embedded Derby store.
	 */
	@Test
	void aLocalCacheHoldsTheResourcesOfTheProjectsChosen(@TempDir Path derby) throws Exception
	{
		ServerDescriptor descriptor = readDescriptor();
		descriptor.connect("alice", "secret");
		MTextActivationServer server = (MTextActivationServer) descriptor.getMText();
		assertEquals("Demo", server.getProjects().next().getName());
		de.dorrevia.mtext.client.impl.activation.ActivationPackageBuilderImpl builder =
				new de.dorrevia.mtext.client.impl.activation.ActivationPackageBuilderImpl("Forms", "1.0.0", ActivationPackageType.COMPLETE);
		builder.addResource("", ".project.configuration", new java.io.FileInputStream("../stubs/docserver/library/Demo/.project.configuration"));
		builder.addResource("", "form.txt", new java.io.ByteArrayInputStream(new byte[] { 'x' }));
		descriptor.sendPackages(new ActivationPackage[] { builder.finishActivationPackage(null) });
		CreateLocalCacheWizardPage page = new CreateLocalCacheWizardPage("cache", "cache", null)
		{
			public String[] getSelectedProjects()
			{
				return new String[] { "Demo", "Forms" };
			}

			public MTextImpl getMText()
			{
				return (MTextImpl) server;
			}
		};
		IResourceProvider cache = new DocumentDatabaseResourceProvider(new DerbyDocumentDatabaseProvider(derby.toFile(), "", "", "DerbyLocalCache"));
		new CreateLocalCacheWizard().preloadProjects(page, cache, new NullProgressMonitor());
		assertTrue(Arrays.stream(cache.getStorage().listResources(FolderName.fromProjectName("Demo")))
				.anyMatch(name -> "Letter.template".equals(name.getName())));
		assertTrue(Arrays.stream(cache.getStorage().listResources(FolderName.fromProjectName("Demo")))
				.anyMatch(name -> ".project.configuration".equals(name.getName())));
		assertTrue(Arrays.stream(cache.getStorage().listResources(FolderName.fromProjectName("Forms")))
				.anyMatch(name -> "form.txt".equals(name.getName())));
		// the top-level folder's hash list is stored, and after it the project's version, read again from the store
		List<ResourceInfo> hashLists = new ArrayList<>();
		cache.listResources(hashLists, FolderName.LIB_FOLDER_NAME, null, ResourceType.FOLDER_HASH, null, false, null);
		assertEquals(1, hashLists.size());
		cache.dropCaches();
		assertTrue(cache.getStorage().getVersionInfo().get("\\library\\Demo\\") > 0);
		descriptor.disconnect();
	}

	/** The users view lists the server's users with the properties of its columns. */
	@Test
	void theUsersAreListedWithTheirProperties() throws Exception
	{
		ServerDescriptor descriptor = readDescriptor();
		descriptor.connect("alice", "secret");
		MTextActivationServer server = (MTextActivationServer) descriptor.getMText();
		MTextUser user = server.getUsers().next();
		server.loadUserProperties(List.<MUserObject>of(user), List.of(UserProperty.LOGINID, UserProperty.LANGUAGE));
		assertEquals("alice", user.getUserProperties().getProperty(UserProperty.LOGINID));
		assertEquals(Locale.ENGLISH.getDisplayLanguage(), user.getUserProperties().getStringPropertyValue(UserProperty.LANGUAGE, null));
		descriptor.disconnect();
	}
}
