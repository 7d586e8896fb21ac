package de.dorrevia.mtext.tonic.servlet.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.stubs.docserver.DocServer;

import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.server.MTextFactory;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web application in its container, through HTTP, against the document server stand-in.
 */
class WebApplicationTest
{
	private static DocServer sDocServer;
	private static Server sServer;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception
	{
		sDocServer = new DocServer(0, "alice", "secret");
		sDocServer.start();
		System.setProperty("Url", "http://127.0.0.1:" + sDocServer.getPort());
		sServer = JettyServer.start(0);
	}

	@AfterAll
	static void stop() throws Exception
	{
		sServer.stop();
		sDocServer.stop();
	}

	private static HttpResponse<String> get(String path) throws Exception
	{
		return CLIENT.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> postForm(String path, String form) throws Exception
	{
		return CLIENT.send(HttpRequest.newBuilder(uri(path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static URI uri(String path)
	{
		return URI.create("http://127.0.0.1:" + JettyServer.getPort(sServer) + path);
	}

	@Test
	void pagesAreServed() throws Exception
	{
		HttpResponse<String> response = get("/mtext/app/ui/login");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("var target = 'login';"), response.body());
		// without a login, an editor page is the login page that returns to it
		response = get("/mtext/app/ui/main");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("var originalPath = '/mtext/app/ui/main';"), response.body());
		response = get("/mtext/app/");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("var rootPathPrefix = '';"), response.body());
	}

	@Test
	void clientLogLevelIsTold() throws Exception
	{
		HttpResponse<String> response = get("/mtext/app/logger/getLogLevel");
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.body().startsWith("<LogLevel>"), response.body());
	}

	@Test
	void pagesAreGZipped() throws Exception
	{
		HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(uri("/mtext/app/ui/login"))
				.header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("gzip", response.headers().firstValue("Content-Encoding").orElse(null));
		String page = new String(new GZIPInputStream(new ByteArrayInputStream(response.body())).readAllBytes(),
				StandardCharsets.UTF_8);
		assertTrue(page.contains("var target = 'login';"), page);
	}

	@Test
	void versionNeedsALogin() throws Exception
	{
		HttpResponse<String> response = get("/mtext/app/info/version");
		assertEquals(401, response.statusCode(), response.body());
	}

	@Test
	void wrongPasswordIsRefused() throws Exception
	{
		HttpResponse<String> response = postForm("/mtext/app/login", "username=alice&pwd=wrong");
		assertEquals(401, response.statusCode(), response.body());
		response = get("/mtext/app/info/version?user=alice&passwordplain=wrong");
		assertEquals(401, response.statusCode(), response.body());
		assertTrue(response.body().contains("UNAUTHORIZED"), response.body());
	}

	@Test
	void versionIsToldToASignedInUser() throws Exception
	{
		HttpResponse<String> response = get("/mtext/app/info/version?user=alice&passwordplain=secret");
		assertEquals(200, response.statusCode(), response.body());
		assertEquals(DocServer.VERSION, response.body());
	}

	@Test
	void updatedDocumentIsSavedUnderItsNameAndReadBack() throws Exception
	{
		String auth = "user=alice&passwordplain=secret";
		// the working copy the editor updates: a document in alice's folder
		MTextServer server = MTextFactory.connect("alice", "secret", new Properties());
		ServerJob job = server.createJob();
		job.begin();
		job.createPersistentTextDocument("draft", null).close();
		job.execute();

		HttpResponse<String> page = get("/mtext/app/ui/menu?" + auth);
		Matcher token = Pattern.compile("var csrfToken = '([^']+)';").matcher(page.body());
		assertTrue(token.find(), page.body());
		String content = "<Root xmlns=\"urn:dorrevia:mtext:tonic:dom\"><RootPart><DataDefinition></DataDefinition><Document><Section>"
				+ "<Container><Par><Span><Text>Dear reader,</Text></Span></Par></Container></Section></Document></RootPart>"
				+ "<RootPartInstance partIndex=\"0\"></RootPartInstance></Root>";
		// the editor's content goes into the working copy, which is then saved under the original's name
		HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(uri("/mtext/app/resource/update/%5Calice%5Cdraft?" + auth))
				.header("Content-Type", "application/x-www-form-urlencoded").header("x-kw-csrf-token", token.group(1))
				.POST(HttpRequest.BodyPublishers.ofString("original=%5Calice%5Cletter&content="
						+ URLEncoder.encode(content, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		response = postForm("/mtext/app/resource/exists/%5Calice%5Cletter?" + auth, "");
		assertEquals(200, response.statusCode(), response.body());

		job = server.createJob();
		job.begin();
		PersistentTextDocument letter = job.openTextDocument("letter", DocumentAccessMode.SHARED_READ_ONLY, null);
		job.execute();
		job = server.createJob();
		job.begin();
		job.assignDocument(letter);
		assertEquals(content, new String(letter.getEmbeddedObject("/content.xml").readAllBytes(), StandardCharsets.UTF_8));
		server.close();
	}

	@Test
	void loginSetsTheCredentialsCookie() throws Exception
	{
		HttpResponse<String> response = postForm("/mtext/app/login", "username=alice&pwd=secret");
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.headers().allValues("Set-Cookie").stream()
				.anyMatch(c -> c.startsWith("de.dorrevia.mtext.credentials=") && c.contains("HttpOnly")),
				response.headers().toString());
	}
}
