package de.dorrevia.mtext.client.impl.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.api.activation.ActivatedDocumentName;
import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.activation.RepositorySynchronisationException;
import de.dorrevia.mtext.client.impl.activation.ActivationPackageBuilderImpl;
import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;
import de.dorrevia.mtext.clientserver.TaskResultUserList;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageGroup;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageInformation;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.stubs.docserver.DocServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Control Center's and the user administration's tasks on the document server stand-in through
 * the activation API (issue 45): password change, activation packages, repository synchronisation,
 * erasers and content hub, users with roles and attributes exported and imported.
 */
class DocServerControlCenterTest
{
	private DocServer mServer;

	@BeforeEach
	void startServer() throws Exception
	{
		mServer = new DocServer(0, "alice", "secret", new File("../stubs/docserver/library"));
		mServer.start();
	}

	@AfterEach
	void stopServer()
	{
		mServer.stop();
	}

	private MTextActivationServerImpl connect(String user, String password) throws Exception
	{
		Properties configuration = new Properties();
		configuration.setProperty("dorrevia.env.mtextclient.activationserver.communication.rest.Url",
				"http://127.0.0.1:" + mServer.getPort());
		return (MTextActivationServerImpl) de.dorrevia.mtext.api.activation.MTextFactory.connect(user, password, configuration);
	}

	private static String read(MTextActivationServerImpl server, String folder, String name) throws Exception
	{
		var resource = (de.dorrevia.mtext.resource.IGenericResource) server.getInternalResourceProvider().loadResource(
				new FolderName(folder), new DocumentName(new FolderName(folder), name), de.dorrevia.mtext.resource.ResourceType.GENERIC);
		return new String(((javax.xml.transform.stream.StreamSource) resource.getSource()).getInputStream().readAllBytes(),
				StandardCharsets.UTF_8);
	}

	@Test
	void changedPasswordRefusesTheOldOne() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		server.changePassword("better", "secret");
		server.close();
		assertThrows(LoginFailedException.class, () -> connect("alice", "secret"));
		connect("alice", "better").close();
	}

	@Test
	void sentPackagesAreListedRescheduledRemovedAndActivated() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		assertTrue(server.useActivationPackages());
		ActivationPackageBuilderImpl now = new ActivationPackageBuilderImpl("Sent", "1", ActivationPackageType.COMPLETE);
		now.addResource("", "hello.txt", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
		ActivationPackageBuilderImpl later = new ActivationPackageBuilderImpl("Later", "1", ActivationPackageType.COMPLETE);
		later.addResource("", "later.txt", new ByteArrayInputStream("later".getBytes(StandardCharsets.UTF_8)));
		server.sendActivationPackages(List.of(now.finishActivationPackage(null),
				later.finishActivationPackage(new Date(System.currentTimeMillis() + 3_600_000))));
		assertEquals("hello", read(server, "\\library\\Sent", "hello.txt"));

		List<String> names = new ArrayList<>();
		ActivationPackageInformation scheduled = null;
		for (var groups = server.getPackageGroups(); groups.hasNext();)
		{
			ActivationPackageGroup group = groups.next();
			names.add(group.getName());
			if (group.getName().equals("Later"))
				scheduled = group.getPackages().next();
		}
		assertEquals(List.of("Later", "Sent"), names.stream().sorted().toList());
		assertEquals(null, scheduled.getActivationDate());
		assertEquals(-1, scheduled.getVersion()); // prepared: the Packages view offers date change and removal
		Date tomorrow = new Date(System.currentTimeMillis() + 86_400_000);
		server.updateActivationDate(List.of(scheduled), tomorrow);
		server.refresh(de.dorrevia.mtext.internalapi.activation.MTextActivationServer.ListType.ALL);
		assertEquals(tomorrow, server.getPackageGroupByName("Later").getPackages().next().getScheduledDate());
		server.removeActivationPackage(List.of(scheduled));
		server.refresh(de.dorrevia.mtext.internalapi.activation.MTextActivationServer.ListType.ALL);
		assertEquals(null, server.getPackageGroupByName("Later"));
		server.close();
	}

	@Test
	void synchronisationRunsTheStoredScript() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		assertThrows(RepositorySynchronisationException.class, () -> server.synchroniseRepositoryBlocking(null, false));
		// the script is an update list, as the package builder writes its content list
		ActivationPackageBuilderImpl builder = new ActivationPackageBuilderImpl("Demo", "1", ActivationPackageType.UPDATE);
		builder.addResource("", "contact.formio", new ByteArrayInputStream(new byte[0]));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		builder.getContent().writeXML(xml);
		String script = xml.toString(StandardCharsets.UTF_8);
		server.writeRepositorySynchronisationScript(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		server.readRepositorySynchronisationScript(back);
		assertEquals(script, back.toString(StandardCharsets.UTF_8));
		assertTrue(server.readRepositoryUrl().startsWith("file:"));
		List<ActivatedDocumentName> activated = server.synchroniseRepositoryBlocking(server.readRepositoryUrl(), false);
		assertEquals("\\library\\Demo\\contact.formio", activated.get(0).getFullName());
		assertTrue(server.synchroniseRepository());
		server.close();
	}

	@Test
	void erasersAndContentHubAnswer() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		assertNotNull(server.getErasers());
		assertTrue(server.dumpContentHubDiagData().getContentHubDump().contains("Repository: file:"));
		assertEquals(0, server.refreshContentHubCaches(true, true).getReturnCode());
		assertNotNull(server.getContentHubRootFolder());
		server.close();
	}

	@Test
	void usersWithRolesAndAttributesAreExportedAndImported() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		MUserObject roles = server.getRoleDictionaries().next();
		MUserObject role = server.createNewUserObject(roles, ObjectType.ROLE);
		role.getUserProperties().setProperty(null, UserProperty.NAME, "Editor");
		server.modifyUser(role, 2);
		MUserObject attributes = server.getAttributeDictionaries().next();
		MUserObject definition = server.createNewUserObject(attributes, ObjectType.ATTRIBUTE_DEF);
		definition.getUserProperties().setProperty(null, UserProperty.NAME, "Team");
		server.modifyUser(definition, 2);
		MUserObject department = server.getCompanies().get(0).getDepartmentList().get(0);
		MTextUser bob = (MTextUser) server.createNewUserObject(department, ObjectType.PARTICIPANT);
		bob.getUserProperties().setProperty(null, UserProperty.LOGINID, "bob");
		bob.getUserProperties().setProperty(null, UserProperty.FIRSTNAME, "Bob");
		bob.getUserProperties().setProperty(null, UserProperty.NAME, "Builder");
		bob.getUserProperties().setProperty(null, UserProperty.PASSWORD, "pw");
		bob.getUserProperties().addKeyBasedProperty(null, UserProperty.ROLES, role.getKey(), true);
		bob.getUserProperties().addKeyBasedProperty(null, UserProperty.ATTRIBUTES, definition.getKey(),
				new ResultAttributeInformation(true, "Blue"));
		server.modifyUser(bob, 2);
		String guid = (String) bob.getKey();

		byte[] exported = server.getAllExportedUsers();
		bob.getUserProperties().setProperty(null, UserProperty.DELETED, true, false);
		server.modifyUser(bob, 1);
		assertThrows(LoginFailedException.class, () -> connect("bob", "pw"));
		server.importUser(exported, false);

		TaskResultUserList found = server.getUsersByAttributeValue("Attribute.Team", "Blue");
		assertEquals(1, found.getCount());
		assertEquals(guid, found.get(0).getGuid());
		assertEquals("Bob Builder", found.get(0).getPresentationName());
		var record = server.getUserInformationProvider().getByGUID(guid);
		assertEquals("Bob", record.getFirstName());
		assertTrue(record.hasRole("Templates.Editor"));
		assertFalse(server.getRolesByAttributeValue("Attribute.Team", "Blue").getCount() > 0);
		// the role's users are those holding it; removing one there takes the role from the user
		server.loadUserProperties(List.of(role), List.of(UserProperty.USERS));
		de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty users = role.getUserProperties().getProperty(UserProperty.USERS, null);
		assertEquals(java.util.Set.of(guid), users.getElements().keySet());
		role.getUserProperties().setOrAddKeyBasedProperty(role, UserProperty.USERS, guid,
				de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue.REMOVED_VALUE);
		server.modifyUser(role, 1);
		assertFalse(connect("bob", "pw").getUserInformationProvider().getByGUID(guid).hasRole("Templates.Editor"));
		connect("bob", "pw").close();
		server.close();
	}

	/** E43: the Content Hub VCS view finds the global configuration role and writes its configuration into the role's attribute. */
	@Test
	void theContentHubGlobalConfigurationIsKeptInItsRole() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		de.dorrevia.mtext.internalapi.activation.MUserRole role = server.getMUserHelper().getRoleDefinitions().stream()
				.filter(de.dorrevia.mtext.client.impl.activation.MUserHelperImpl::isGlobalConfigObject).findFirst().orElseThrow();
		Object key = server.getMUserHelper().getAttributeDefinitionByFullName("Attribute._contenthub_global_configuration_.GlobalConfig").getKey();
		String json = "{\"version\":\"1\",\"hosts\":[]}";
		role.getUserProperties().setOrAddKeyBasedProperty(role, UserProperty.ATTRIBUTES, key, new ResultAttributeInformation(true, json));
		server.modifyUser(role, 1);
		assertEquals(1, server.getRolesByAttributeValue("Attribute._contenthub_global_configuration_.GlobalConfig", json).getCount());
		server.close();
	}
}
