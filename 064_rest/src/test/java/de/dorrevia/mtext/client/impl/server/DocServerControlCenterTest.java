/*
 * Each test gets its own DocServer on the sample library, started before it and stopped after it,
 * so passwords, roles, users and packages don't carry over between tests. connect() logs in
 * through the activation factory and casts to MTextActivationServerImpl to reach calls the public
 * interface lacks. read() loads a generic resource through the internal resource provider and
 * returns its bytes as UTF-8 text. The tests cover these areas: password change; sending, listing,
 * rescheduling and removing packages; refused and cut-off packages; the repository synchronisation
 * script; erasers and content hub; user export and import with roles and attributes; a second
 * user's own identity; cleaning the resource cache; and the content hub's global configuration
 * role.
 */
package de.dorrevia.mtext.client.impl.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.api.activation.ActivatedDocumentName;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.activation.ActivationPackage;
import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.api.activation.RepositorySyncState;
import de.dorrevia.mtext.api.activation.SendActivationPackageException;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Control Center's and the user administration's tasks on the document server stand-in through
 * the activation API: password change, activation packages, repository synchronisation,
 * erasers and content hub, users with roles and attributes exported and imported.
 */
class DocServerControlCenterTest
{
	private DocServer mServer;

	@BeforeEach
	void startServer() throws Exception
	{
		// A new server per test, since several tests change the password, roles or users, which
		// the next test would otherwise see.
		mServer = new DocServer(0, "alice", "secret", new File("../stubs/docserver/library"));
		mServer.start();
	}

	@AfterEach
	void stopServer()
	{
		mServer.stop();
	}

	/**
	 * Only the activationserver URL is set. The cast relies on the factory returning the
	 * implementation class.
	 */
	private MTextActivationServerImpl connect(String user, String password) throws Exception
	{
		Properties configuration = new Properties();
		configuration.setProperty("dorrevia.env.mtextclient.activationserver.communication.rest.Url",
				"http://127.0.0.1:" + mServer.getPort());
		return (MTextActivationServerImpl) de.dorrevia.mtext.api.activation.MTextFactory.connect(user, password, configuration);
	}

	private static String read(MTextActivationServerImpl server, String folder, String name) throws Exception
	{
		// The folder is given twice: as the folder to load from and as the document name's folder.
		// The resource is loaded as GENERIC, and its source is cast to a StreamSource whose input
		// stream holds the stored bytes.
		var resource = (de.dorrevia.mtext.resource.IGenericResource) server.getInternalResourceProvider().loadResource(
				new FolderName(folder), new DocumentName(new FolderName(folder), name), de.dorrevia.mtext.resource.ResourceType.GENERIC);
		return new String(((javax.xml.transform.stream.StreamSource) resource.getSource()).getInputStream().readAllBytes(),
				StandardCharsets.UTF_8);
	}

	@Test
	void changedPasswordRefusesTheOldOne() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		// The new password comes first and the old one second.
		server.changePassword("better", "secret");
		server.close();
		// After the session closes, the old password is refused at login and the new one is
		// accepted.
		assertThrows(LoginFailedException.class, () -> connect("alice", "secret"));
		connect("alice", "better").close();
	}

	@Test
	void sentPackagesAreListedRescheduledRemovedAndActivated() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		// useActivationPackages must report true before the package calls below.
		assertTrue(server.useActivationPackages());
		ActivationPackageBuilderImpl now = new ActivationPackageBuilderImpl("Sent", "1", ActivationPackageType.COMPLETE);
		// The resource sits at the package's root (empty folder) as hello.txt with the content
		// "hello".
		now.addResource("", "hello.txt", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
		ActivationPackageBuilderImpl later = new ActivationPackageBuilderImpl("Later", "1", ActivationPackageType.COMPLETE);
		later.addResource("", "later.txt", new ByteArrayInputStream("later".getBytes(StandardCharsets.UTF_8)));
		// "Sent" has no date and is readable at \library\Sent right after sending. "Later" is
		// dated 3,600,000 ms, one hour ahead, so it waits.
		server.sendActivationPackages(List.of(now.finishActivationPackage(null),
				later.finishActivationPackage(new Date(System.currentTimeMillis() + 3_600_000))));
		assertEquals("hello", read(server, "\\library\\Sent", "hello.txt"));

		List<String> names = new ArrayList<>();
		ActivationPackageInformation scheduled = null;
		// Collects every group's name and keeps the first package of group Later.
		for (var groups = server.getPackageGroups(); groups.hasNext();)
		{
			ActivationPackageGroup group = groups.next();
			names.add(group.getName());
			if (group.getName().equals("Later"))
				scheduled = group.getPackages().next();
		}
		// The names are sorted before comparing, so the order in which the server lists the groups
		// doesn't matter.
		assertEquals(List.of("Later", "Sent"), names.stream().sorted().toList());
		// The waiting package has not been activated, so its activation date is null; its planned
		// date is read through getScheduledDate below.
		assertEquals(null, scheduled.getActivationDate());
		assertEquals(-1, scheduled.getVersion()); // prepared: the Packages view offers date change and removal
		// 86,400,000 ms is one day from now.
		Date tomorrow = new Date(System.currentTimeMillis() + 86_400_000);
		server.updateActivationDate(List.of(scheduled), tomorrow);
		// refresh(ALL) reloads the package lists so the reads below see the new date.
		server.refresh(de.dorrevia.mtext.internalapi.activation.MTextActivationServer.ListType.ALL);
		// Date.equals compares milliseconds, so the date must come back from the server unrounded.
		assertEquals(tomorrow, server.getPackageGroupByName("Later").getPackages().next().getScheduledDate());
		server.removeActivationPackage(List.of(scheduled));
		server.refresh(de.dorrevia.mtext.internalapi.activation.MTextActivationServer.ListType.ALL);
		// Once its only package is removed, the group is gone and the lookup returns null, not an
		// empty group.
		assertEquals(null, server.getPackageGroupByName("Later"));
		server.close();
	}

	/** Refused packages are reported, waiting ones counted, an activated project (a folder packed whole) is listed in the Folders view. */
	@Test
	void packagesAreRefusedCountedAndListedAsTheClientReadsThem() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		// Both packages are dated an hour ahead, so both wait and the waiting count is 2.
		Date later = new Date(System.currentTimeMillis() + 3_600_000);
		server.sendActivationPackages(List.of(pack("One", "one.txt", later), pack("Two", "two.txt", later)));
		assertEquals(2, server.getActivationState().getWaitingCount());
		// Sending a package named One at version "1" again is refused with
		// SendActivationPackageException.
		assertThrows(SendActivationPackageException.class, () -> server.sendActivationPackages(List.of(pack("One", "one.txt", later))));
		// a package whose descriptor reads but whose resources are cut off
		ActivationPackageBuilderImpl broken = new ActivationPackageBuilderImpl("Broken", "1", ActivationPackageType.COMPLETE);
		// The fixed seed gives the same 100,000 random bytes every run. They make up most of the
		// package, so cutting it at whole.length / 2 leaves its start readable and the resource
		// incomplete.
		byte[] noise = new byte[100_000];
		new java.util.Random(56).nextBytes(noise);
		broken.addResource("", "noise.bin", new ByteArrayInputStream(noise));
		byte[] whole = broken.finishActivationPackage(null).getInputStream().readAllBytes();
		// createActivationPackage wraps the cut bytes with no activation date.
		ActivationPackage cut = server.createActivationPackage(null, new ByteArrayInputStream(java.util.Arrays.copyOf(whole, whole.length / 2)));
		assertThrows(SendActivationPackageException.class, () -> server.sendActivationPackages(List.of(cut)));

		// a project folder packed whole: its dot file ".project.configuration" makes it a project
		Path folder = Files.createTempDirectory("Activated");
		// Only the configuration file is copied, so the project holds nothing else.
		Files.copy(Path.of("../stubs/docserver/library/Demo/.project.configuration"), folder.resolve(".project.configuration"));
		ActivationPackageBuilderImpl project = new ActivationPackageBuilderImpl("Activated", "1", ActivationPackageType.COMPLETE);
		project.addProject(folder.toFile());
		server.sendActivationPackages(List.of(project.finishActivationPackage(null)));
		var root = server.getProjectRootFolder();
		// refresh re-reads the folder tree so that the newly activated folder is listed.
		root.refresh();
		List<String> folders = new ArrayList<>();
		for (var it = root.getSubFolders(); it.hasNext();)
			folders.add(((de.dorrevia.mtext.api.Folder) it.next()).getName());
		// containsAll allows other folders to be present. The supplier builds the list's text only
		// when the assert fails.
		assertTrue(folders.containsAll(List.of("Activated", "Demo")), folders::toString);
		List<String> projects = new ArrayList<>();
		server.getProjects().forEachRemaining(p -> projects.add(p.getName()));
		// getProjects must list the same two projects that the Folders view shows.
		assertTrue(projects.containsAll(List.of("Activated", "Demo")), projects::toString);
		server.close();
	}

	/**
	 * A client that stays connected (the web back end) drops its role and resource caches
	 * on refresh once a role is made and a resource activated after its first read.
	 */
	@Test
	void aRunningClientSeesRolesMadeAndResourcesActivatedLater() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		// server makes the changes, and running plays the long-lived client whose caches must be
		// dropped.
		MTextActivationServerImpl running = connect("alice", "secret");
		running.refresh(); // its first refresh drops the role caches whatever the server tells
		assertFalse(running.getAllRoles().containsKey("Auditor"));
		// This first read fills running's resource cache with the old text.
		String before = read(running, "\\library\\Demo", "contact.formio");
		MUserObject role = server.createNewUserObject(server.getRoleDictionaries().next(), ObjectType.ROLE);
		role.getUserProperties().setProperty(null, UserProperty.NAME, "Auditor");
		// Here and throughout this class, modifyUser gets 2 for a newly created object and 1 for a
		// change to an existing one.
		server.modifyUser(role, 2);
		ActivationPackageBuilderImpl update = new ActivationPackageBuilderImpl("Demo", "2", ActivationPackageType.UPDATE);
		// An UPDATE package at version "2" for Demo replaces contact.formio with its old text plus
		// one space, so the new content can be told apart from the old.
		update.addResource("", "contact.formio", new ByteArrayInputStream((before + " ").getBytes(StandardCharsets.UTF_8)));
		server.sendActivationPackages(List.of(update.finishActivationPackage(null)));
		// This second refresh must drop both caches: the role Auditor becomes visible and the read
		// returns the text with the added space.
		running.refresh();
		assertNotNull(running.getRoleByName("Auditor"));
		assertEquals(before + " ", read(running, "\\library\\Demo", "contact.formio"));
		running.close();
		server.close();
	}

	private static ActivationPackage pack(String name, String file, Date date) throws Exception
	{
		// A COMPLETE package at version "1" named name, with one root resource file whose content
		// is name's bytes, scheduled for date.
		ActivationPackageBuilderImpl builder = new ActivationPackageBuilderImpl(name, "1", ActivationPackageType.COMPLETE);
		builder.addResource("", file, new ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8)));
		return builder.finishActivationPackage(date);
	}

	@Test
	void synchronisationRunsTheStoredScript() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		// No script is stored yet, so a blocking synchronisation fails.
		assertThrows(RepositorySynchronisationException.class, () -> server.synchroniseRepositoryBlocking(null, false));
		// a scheduled one keeps its state: failed without a script, finished with it
		assertEquals(RepositorySyncState.FINISHED_FAILURE,
				server.getRepositorySynchronizationTaskState(server.scheduleRepositorySynchronization()).state());
		// the script is an update list, as the package builder writes its content list
		ActivationPackageBuilderImpl builder = new ActivationPackageBuilderImpl("Demo", "1", ActivationPackageType.UPDATE);
		// The resource's bytes are empty; the script is the content list's XML, naming
		// contact.formio in Demo.
		builder.addResource("", "contact.formio", new ByteArrayInputStream(new byte[0]));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		builder.getContent().writeXML(xml);
		String script = xml.toString(StandardCharsets.UTF_8);
		server.writeRepositorySynchronisationScript(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		server.readRepositorySynchronisationScript(back);
		// The script must come back unchanged, character for character.
		assertEquals(script, back.toString(StandardCharsets.UTF_8));
		assertTrue(server.readRepositoryUrl().startsWith("file:"));
		// Synchronising from the repository URL activates contact.formio, reported first with the
		// full name \library\Demo\contact.formio.
		List<ActivatedDocumentName> activated = server.synchroniseRepositoryBlocking(server.readRepositoryUrl(), false);
		assertEquals("\\library\\Demo\\contact.formio", activated.get(0).getFullName());
		// With the script stored, synchroniseRepository returns true.
		assertTrue(server.synchroniseRepository());
		var state = server.getRepositorySynchronizationTaskState(server.scheduleRepositorySynchronization());
		// A scheduled task now ends in FINISHED_SUCCESS and names the activated resource.
		assertEquals(RepositorySyncState.FINISHED_SUCCESS, state.state());
		assertEquals("contact.formio", state.resourceNames().get(0).toActivatedDocumentName().getName());
		server.close();
	}

	@Test
	void erasersAndContentHubAnswer() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		// The erasers list is present, the content hub dump names a file repository, and
		// refreshing both caches returns code 0.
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
		// The role goes into the first role dictionary, the attribute definition into the first
		// attribute dictionary, and bob into the first department of the first company. Each is
		// saved with modifyUser before its key is used.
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
		// ROLES is keyed by the role's key. ATTRIBUTES is keyed by the definition's key, with the
		// value "Blue".
		bob.getUserProperties().addKeyBasedProperty(null, UserProperty.ROLES, role.getKey(), true);
		bob.getUserProperties().addKeyBasedProperty(null, UserProperty.ATTRIBUTES, definition.getKey(),
				new ResultAttributeInformation(true, "Blue"));
		server.modifyUser(bob, 2);
		// Bob's key is his GUID as a String, and it is kept to match him after the import.
		String guid = (String) bob.getKey();

		// The export is taken while bob is intact. Marking him deleted makes his login fail, and
		// importing the export brings him back.
		byte[] exported = server.getAllExportedUsers();
		bob.getUserProperties().setProperty(null, UserProperty.DELETED, true, false);
		server.modifyUser(bob, 1);
		assertThrows(LoginFailedException.class, () -> connect("bob", "pw"));
		server.importUser(exported, false);

		// The attribute's full name "Attribute.Team" is "Attribute." followed by the definition's
		// name.
		TaskResultUserList found = server.getUsersByAttributeValue("Attribute.Team", "Blue");
		assertEquals(1, found.getCount());
		assertEquals(guid, found.get(0).getGuid());
		// With no short name set, the presentation name is first name and last name, "Bob
		// Builder"; the next test sets a short name instead.
		assertEquals("Bob Builder", found.get(0).getPresentationName());
		var record = server.getUserInformationProvider().getByGUID(guid);
		assertEquals("Bob", record.getFirstName());
		// The role named Editor appears as "Templates.Editor" in the user's record.
		assertTrue(record.hasRole("Templates.Editor"));
		// The attribute is set on a user, not on a role, so no role matches it.
		assertFalse(server.getRolesByAttributeValue("Attribute.Team", "Blue").getCount() > 0);
		// the role's users are those holding it; removing one there takes the role from the user
		server.loadUserProperties(List.of(role), List.of(UserProperty.USERS));
		de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty users = role.getUserProperties().getProperty(UserProperty.USERS, null);
		assertEquals(java.util.Set.of(guid), users.getElements().keySet());
		// REMOVED_VALUE under bob's GUID in the role's USERS, saved with 1, takes the role from
		// bob, as his own session shows.
		role.getUserProperties().setOrAddKeyBasedProperty(role, UserProperty.USERS, guid,
				de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue.REMOVED_VALUE);
		server.modifyUser(role, 1);
		assertFalse(connect("bob", "pw").getUserInformationProvider().getByGUID(guid).hasRole("Templates.Editor"));
		connect("bob", "pw").close();
		server.close();
	}

	/**
	 * A user other than the start user works as himself (his name, home folder, the
	 * documents he writes), and a role lists him at once. The user lists keep his short
	 * name, and his home folder is his attribute "Attribute.Config.MText.homeFolder" (the User
	 * Rights view reads it).
	 */
	@Test
	void aSecondUserWorksAsHimself() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		MUserObject role = server.createNewUserObject(server.getRoleDictionaries().next(), ObjectType.ROLE);
		role.getUserProperties().setProperty(null, UserProperty.NAME, "Reviewer");
		// The role Reviewer is saved before bob, so its key exists when bob's ROLES is set.
		server.modifyUser(role, 2);
		MTextUser bob = (MTextUser) server.createNewUserObject(server.getCompanies().get(0).getDepartmentList().get(0), ObjectType.PARTICIPANT);
		bob.getUserProperties().setProperty(null, UserProperty.LOGINID, "bob");
		bob.getUserProperties().setProperty(null, UserProperty.FIRSTNAME, "Bob");
		bob.getUserProperties().setProperty(null, UserProperty.NAME, "Builder");
		bob.getUserProperties().setProperty(null, UserProperty.SHORTNAME, "bobby");
		bob.getUserProperties().setProperty(null, UserProperty.PASSWORD, "pw");
		bob.getUserProperties().addKeyBasedProperty(null, UserProperty.ROLES, role.getKey(), true);
		server.modifyUser(bob, 2);
		// After refresh(ALL), bob is fetched again by GUID so his presentation name comes from the
		// server; with SHORTNAME set, it is "bobby".
		server.refresh(de.dorrevia.mtext.internalapi.activation.MTextActivationServer.ListType.ALL);
		bob = server.getMUserHelper().getUserByGUID((String) bob.getKey());
		assertEquals("bobby", bob.getPresentationName());
		// The key of the home folder's attribute definition. After ATTRIBUTES is loaded, its value
		// for login bob is "\bob".
		Object home = server.getMUserHelper().getAttributeDefinitionByFullName("Attribute.Config.MText.homeFolder").getKey();
		server.loadUserProperties(List.of(bob), List.of(UserProperty.ATTRIBUTES));
		assertEquals("\\bob", ((ResultAttributeInformation) bob.getUserProperties().getProperty(UserProperty.ATTRIBUTES, null)
				.getElements().get(home)).getValue());
		// Logged in as bob: his principal's name is first and last name, "Bob Builder", not the
		// short name, and his home folder is \bob.
		MTextActivationServerImpl asBob = connect("bob", "pw");
		assertEquals("Bob Builder", asBob.getPrincipal(asBob.getGUID()).getName());
		assertEquals("\\bob", asBob.getHomeFolder().getName());
		var job = asBob.createJob();
		job.begin();
		// The note is saved in bob's job, so its last modifier is bob's principal.
		var note = job.createPersistentTextDocument("note", null);
		note.save();
		job.execute();
		assertEquals("Bob Builder", note.getDocumentInformation().getLastModifiedPrincipal().getName());
		asBob.close();
		// the web back end's rolesByNameOrAttribute?roleName=Reviewer reads the role's users so
		var users = server.getRoleByName("Reviewer").getUserInformation();
		assertEquals("bob", users.next().getLoginId());
		server.close();
	}

	/** Refresh Resource Caches reads a library configuration changed since the start again. */
	@Test
	void cleaningTheResourceCachesReadsTheLibraryConfigurationAgain(@org.junit.jupiter.api.io.TempDir java.nio.file.Path folder) throws Exception
	{
		// A private library holding only mtext.conf.xml and Letter.template, copied so the
		// configuration can be edited without touching the shared library. It gets its own server,
		// which is stopped at the end.
		java.nio.file.Path library = folder.resolve("library");
		for (String file : List.of("Configuration/mtext.conf.xml", "Demo/Letter.template"))
		{
			Files.createDirectories(library.resolve(file).getParent());
			Files.copy(new File("../stubs/docserver/library", file).toPath(), library.resolve(file));
		}
		DocServer own = new DocServer(0, "alice", "secret", library.toFile());
		own.start();
		Properties configuration = new Properties();
		configuration.setProperty("dorrevia.env.mtextclient.activationserver.communication.rest.Url", "http://127.0.0.1:" + own.getPort());
		MTextActivationServerImpl server = (MTextActivationServerImpl) de.dorrevia.mtext.api.activation.MTextFactory.connect("alice",
				"secret", configuration);
		java.nio.file.Path conf = library.resolve("Configuration/mtext.conf.xml");
		// The destination "second" is unknown to the configuration, so the print job fails.
		assertThrows(JobExecutionException.class, () -> print(server, "second"));
		// Renaming "print" to "second" in the configuration file on disk is not enough; the print
		// still fails until the resource cache is cleaned.
		Files.writeString(conf, Files.readString(conf).replace("\"print\"", "\"second\""));
		assertThrows(JobExecutionException.class, () -> print(server, "second"));
		server.cleanServerCache(de.dorrevia.mtext.api.activation.MTextActivationServer.ServerCacheType.RESOURCES);
		// The print now writes a file. delete returns true only if that file exists, which also
		// removes it.
		File written = new File(print(server, "second"));
		assertTrue(written.delete());
		server.close();
		own.stop();
	}

	/**
	 * Opens Letter.template read-only, prints it to the given destination with a default print
	 * configuration, executes the job, and returns the result's "FileName".
	 */
	private static String print(MTextActivationServerImpl server, String destination) throws Exception
	{
		var job = server.createJob();
		job.begin();
		var document = job.openTextDocument("\\library\\Demo\\Letter.template", de.dorrevia.mtext.api.DocumentAccessMode.SHARED_READ_ONLY, null);
		var result = server.getConfigurationFactory().newPrintResult();
		job.printDocument(document, destination, server.getConfigurationFactory().newPrintConfiguration(), result);
		job.execute();
		return (String) result.get("FileName");
	}

	/**
	 * The Content Hub VCS view finds the global configuration role and writes its configuration
	 * into the role's attribute, which the role lists by its full name (the web back end's roles route).
	 */
	@Test
	void theContentHubGlobalConfigurationIsKeptInItsRole() throws Exception
	{
		MTextActivationServerImpl server = connect("alice", "secret");
		// The first role that MUserHelperImpl.isGlobalConfigObject accepts; orElseThrow fails the
		// test if there is none.
		de.dorrevia.mtext.internalapi.activation.MUserRole role = server.getMUserHelper().getRoleDefinitions().stream()
				.filter(de.dorrevia.mtext.client.impl.activation.MUserHelperImpl::isGlobalConfigObject).findFirst().orElseThrow();
		// The key of the attribute definition
		// "Attribute._contenthub_global_configuration_.GlobalConfig", under which the JSON is
		// stored on the role.
		Object key = server.getMUserHelper().getAttributeDefinitionByFullName("Attribute._contenthub_global_configuration_.GlobalConfig").getKey();
		String json = "{\"version\":\"1\",\"hosts\":[]}";
		role.getUserProperties().setOrAddKeyBasedProperty(role, UserProperty.ATTRIBUTES, key, new ResultAttributeInformation(true, json));
		server.modifyUser(role, 1);
		// Searching roles by the attribute's full name and the JSON value finds exactly that one
		// role.
		assertEquals(1, server.getRolesByAttributeValue("Attribute._contenthub_global_configuration_.GlobalConfig", json).getCount());
		de.dorrevia.mtext.api.Attribute attribute = server.getContentHubConfigRole().getAttributes().next();
		// The attribute listed by the content hub's configuration role carries the full name
		// without the "Attribute." prefix.
		assertEquals("_contenthub_global_configuration_.GlobalConfig", attribute.getFullName());
		assertEquals(json, attribute.getValue());
		server.close();
	}
}
