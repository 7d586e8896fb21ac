package de.dorrevia.mtext.tonic.servlet.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.stubs.docserver.DocServer;
import de.dorrevia.stubs.textanalysis.TextAnalysisServer;

import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.server.MTextFactory;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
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
	/**
	 * Started once in start() and shared by all tests; stopped last in stop().
	 */
	private static DocServer sDocServer;
	private static TextAnalysisServer sTextAnalysis;
	private static Server sServer;
	/**
	 * Appended to a query string, this signs each request in by itself, since the shared client
	 * keeps no login cookie; wrongPasswordIsRefused shows the same parameters being checked.
	 */
	private static final String AUTH = "user=alice&passwordplain=secret";
	/**
	 * The editor content with a single paragraph; it is posted as a form field and later compared
	 * character by character with what the server gives back.
	 */
	private static final String CONTENT = "<Root xmlns=\"urn:dorrevia:mtext:tonic:dom\"><RootPart><DataDefinition></DataDefinition><Document><Section>"
			+ "<Container><Par><Span><Text>Dear reader,</Text></Span></Par></Container></Section></Document></RootPart>"
			+ "<RootPartInstance partIndex=\"0\"></RootPartInstance></Root>";
	/**
	 * Built without a cookie handler, so a login through this client is never carried to the next
	 * request.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception
	{
		// the stand-in's plainest library: the formatter configuration with the preview destination's fonts
		sDocServer = new DocServer(0, "alice", "secret", new File("../stubs/docserver/library"));
		// Port 0 lets the server pick a free port, which getPort() then reports.
		sDocServer.start();
		// Set after the document server runs, because the port is known only then, and before
		// JettyServer.start, so the address is already in place when the application starts.
		System.setProperty("Url", "http://127.0.0.1:" + sDocServer.getPort());
		sTextAnalysis = new TextAnalysisServer(0);
		sTextAnalysis.start();
		System.setProperty("dorrevia.env.tonic.semanticstextanalysis.url", "http://127.0.0.1:" + sTextAnalysis.getPort());
		// Port 0 again; uri() reads the real port from this server on each call.
		sServer = JettyServer.start(0);
	}

	/**
	 * Stops the servers in the reverse order of starting them, so the web application is gone
	 * before the servers it calls.
	 */
	@AfterAll
	static void stop() throws Exception
	{
		sServer.stop();
		sTextAnalysis.stop();
		sDocServer.stop();
	}

	/** Stores a document of the editor under the name in alice's folder, as the editor saves one. */
	private static void storeDocument(String name) throws Exception
	{
		// Creates an empty draft named "<name>-draft" through the server API; nothing happens on
		// the server until job.execute() runs the job.
		MTextServer server = MTextFactory.connect("alice", "secret", new Properties());
		ServerJob job = server.createJob();
		job.begin();
		job.createPersistentTextDocument(name + "-draft", null).close();
		job.execute();
		server.close();
		// %5C is a backslash, so the path names \alice\<name>-draft; the original parameter names
		// the document the draft's content is saved under, and CONTENT is URL-encoded as a form
		// field.
		HttpResponse<String> response = postFormWithToken("/mtext/app/resource/update/%5Calice%5C" + name + "-draft?" + AUTH,
				"original=%5Calice%5C" + name + "&content=" + URLEncoder.encode(CONTENT, StandardCharsets.UTF_8));
		assertEquals(200, response.statusCode(), response.body());
	}

	/**
	 * Loads the menu page with the given client and takes the token from its inline script; the
	 * test fails with the page as its message when no token is found.
	 */
	private static String csrfToken(HttpClient client) throws Exception
	{
		HttpResponse<String> page = client.send(HttpRequest.newBuilder(uri("/mtext/app/ui/menu?" + AUTH)).build(),
				HttpResponse.BodyHandlers.ofString());
		// The group takes every character up to the closing single quote.
		Matcher token = Pattern.compile("var csrfToken = '([^']+)';").matcher(page.body());
		assertTrue(token.find(), page.body());
		return token.group(1);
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

	/** A form posted with the CSRF token that the routes which change a document ask for. */
	private static HttpResponse<String> postFormWithToken(String path, String form) throws Exception
	{
		// Fetches a fresh token with a GET before each POST, so every call makes two requests.
		return CLIENT.send(HttpRequest.newBuilder(uri(path))
				.header("Content-Type", "application/x-www-form-urlencoded").header("x-kw-csrf-token", csrfToken(CLIENT))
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
		// The encoding is asked for explicitly, and HttpClient does not unzip bodies, so the raw
		// bytes are read and inflated below.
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
		// No AUTH and no cookie, so the route refuses with 401.
		HttpResponse<String> response = get("/mtext/app/info/version");
		assertEquals(401, response.statusCode(), response.body());
	}

	@Test
	void wrongPasswordIsRefused() throws Exception
	{
		// Both ways of signing in are refused: the login form and the query parameters.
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
		// The body is exactly the version the document server reports, with nothing around it.
		assertEquals(DocServer.VERSION, response.body());
	}

	@Test
	void updatedDocumentIsSavedUnderItsNameAndReadBack() throws Exception
	{
		// the editor's content goes into a working copy, which is then saved under the original's name
		storeDocument("letter");
		// An empty form is enough; the status tells whether \alice\letter now exists.
		HttpResponse<String> response = postForm("/mtext/app/resource/exists/%5Calice%5Cletter?" + AUTH, "");
		assertEquals(200, response.statusCode(), response.body());

		MTextServer server = MTextFactory.connect("alice", "secret", new Properties());
		ServerJob job = server.createJob();
		job.begin();
		// The document is opened read-only in one job; a second job is then begun and the document
		// assigned to it before its embedded content is read.
		PersistentTextDocument letter = job.openTextDocument("letter", DocumentAccessMode.SHARED_READ_ONLY, null);
		job.execute();
		job = server.createJob();
		job.begin();
		job.assignDocument(letter);
		assertEquals(CONTENT, new String(letter.getEmbeddedObject("/content.xml").readAllBytes(), StandardCharsets.UTF_8));
		server.close();
	}

	@Test
	void homeFolderListedWithoutACountHoldsItsDocuments() throws Exception
	{
		storeDocument("memo");
		// a count of 0 puts no limit on the entries
		HttpResponse<String> response = get("/mtext/app/resource/document/home/%5C?from=0&count=0&fldrTime=0&" + AUTH);
		assertEquals(200, response.statusCode(), response.body());
		// The name is searched for between double quotes, so a longer name containing "memo" would
		// not match.
		assertTrue(response.body().contains("\"memo\""), response.body());
	}

	@Test
	void loginSetsTheCredentialsCookie() throws Exception
	{
		HttpResponse<String> response = postForm("/mtext/app/login", "username=alice&pwd=secret");
		assertEquals(200, response.statusCode(), response.body());
		// The cookie must carry the HttpOnly flag as well as the expected name.
		assertTrue(response.headers().allValues("Set-Cookie").stream()
				.anyMatch(c -> c.startsWith("de.dorrevia.mtext.credentials=") && c.contains("HttpOnly")),
				response.headers().toString());
	}

	@Test
	void logoutClearsTheCookieAndTheNextCallIsRefused() throws Exception
	{
		// Unlike CLIENT, this client keeps cookies, so the login below signs in the later
		// requests.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		browser.send(HttpRequest.newBuilder(uri("/mtext/app/login")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=alice&pwd=secret")).build(), HttpResponse.BodyHandlers.ofString());
		HttpRequest version = HttpRequest.newBuilder(uri("/mtext/app/info/version")).build();
		// The request carries no AUTH, so it succeeds only through the cookie set at login.
		assertEquals(200, browser.send(version, HttpResponse.BodyHandlers.ofString()).statusCode());

		HttpResponse<String> response = browser.send(HttpRequest.newBuilder(uri("/mtext/app/logout"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		// The same request as before logout is now refused.
		assertEquals(401, browser.send(version, HttpResponse.BodyHandlers.ofString()).statusCode());
	}

	@Test
	void clientLogLineIsTaken() throws Exception
	{
		// The log line travels as URL-encoded XML in the content field.
		HttpResponse<String> response = postForm("/mtext/app/logger/log", "content=" + URLEncoder.encode(
				"<RemoteLogContainer message=\"editor started\" level=\"info\" loggerName=\"Editor\"/>", StandardCharsets.UTF_8));
		assertEquals(200, response.statusCode(), response.body());
	}

	@Test
	void storedDocumentIsReadAndDescribed() throws Exception
	{
		storeDocument("letter1");
		// Reading returns the stored editor content exactly.
		HttpResponse<String> response = get("/mtext/app/resource/read/%5Calice%5Cletter1?" + AUTH);
		assertEquals(200, response.statusCode(), response.body());
		assertEquals(CONTENT, response.body());
		response = get("/mtext/app/resource/documentMetadata/%5Calice%5Cletter1?" + AUTH);
		assertEquals(200, response.statusCode(), response.body());
	}

	@Test
	void documentMadeFromATemplateIsReadAsItsContent() throws Exception
	{
		MTextServer server = MTextFactory.connect("alice", "secret", new Properties());
		ServerJob job = server.createJob();
		job.begin();
		// The document is created from the template Demo, filled by the data binding Demo/Letter,
		// then saved and closed before the job runs.
		PersistentTextDocument letter = job.createPersistentTextDocument("letter2", "Demo", null);
		letter.executeDocumentDataBinding(server.createDocumentDataBinding("Demo", "Letter"), null);
		letter.save();
		letter.close();
		job.execute();
		server.close();
		HttpResponse<String> response = get("/mtext/app/resource/read/%5Calice%5Cletter2?" + AUTH);
		assertEquals(200, response.statusCode(), response.body());
		// The content comes from the template, so only its first character is checked.
		assertTrue(response.body().startsWith("<"), response.body());
	}

	@Test
	void favouriteFolderIsRenamedAndDeleted() throws Exception
	{
		String root = get("/mtext/app/resource/favouriteFolder/%5C?" + AUTH).body();
		// The regex finds the first path that starts with "Personal" and a backslash, up to a
		// double quote or '<'.
		Matcher personal = Pattern.compile("Personal\\\\[^\"<]+").matcher(root);
		assertTrue(personal.find(), root);
		// Encoding turns the backslashes into %5C so the path can be sent in the URL.
		String parent = URLEncoder.encode(personal.group(), StandardCharsets.UTF_8);
		// The body of the response is the name of the new folder.
		String created = get("/mtext/app/resource/createFavouriteFolder/" + parent + "?" + AUTH).body();
		// URLEncoder writes a space as '+', which is replaced with %20 because the name sits in
		// the path, not in a query.
		HttpResponse<String> response = get("/mtext/app/resource/updateFavouriteFolderName/" + parent + "%5C"
				+ URLEncoder.encode(created, StandardCharsets.UTF_8).replace("+", "%20") + "?objectName=Renamed&" + AUTH);
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(get("/mtext/app/resource/favouriteFolder/" + parent + "?" + AUTH).body().contains("Renamed"));

		// Deletes by the renamed folder's path; the listing below must then no longer show it.
		response = get("/mtext/app/resource/deleteFavouriteFolders?favourites=" + parent + "%5CRenamed&" + AUTH);
		assertEquals(200, response.statusCode(), response.body());
		assertFalse(get("/mtext/app/resource/favouriteFolder/" + parent + "?" + AUTH).body().contains("Renamed"));
	}

	@Test
	void unknownUserIsNotFound() throws Exception
	{
		// An unknown user gets 404, while a known user with the same credentials gets 200.
		assertEquals(404, get("/mtext/app/resource/userInfo/nobody?" + AUTH).statusCode());
		assertEquals(200, get("/mtext/app/resource/userInfo/alice?" + AUTH).statusCode());
	}

	@Test
	void putAttachmentIsDescribed() throws Exception
	{
		storeDocument("letter2");
		// a 1x1 PNG
		String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC";
		// The image is sent as a data URI; the body of the response is the attachment's name, used
		// in the next request.
		HttpResponse<String> response = postFormWithToken("/mtext/app/resource/putAttachment/%5Calice%5Cletter2?attName=blue.png&" + AUTH,
				"objectData=" + URLEncoder.encode("data:image/png;base64," + png, StandardCharsets.UTF_8));
		assertEquals(200, response.statusCode(), response.body());
		response = get("/mtext/app/resource/attachmentInfo/%5Calice%5Cletter2?attName="
				+ URLEncoder.encode(response.body(), StandardCharsets.UTF_8) + "&" + AUTH);
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.body().contains("pageCount=\"1\""), response.body());
	}

	@Test
	void semanticsAreAnalysedFromTheText() throws Exception
	{
		HttpResponse<String> response = postForm("/mtext/app/analyze/semantics?" + AUTH, "content="
				+ URLEncoder.encode("This is is a short text.", StandardCharsets.UTF_8));
		assertEquals(200, response.statusCode(), response.body());
		// "This is is a short text." has "is is" at index 5 with 5 characters; both orders of the
		// keys are accepted because the JSON gives no fixed order.
		assertTrue(response.body().contains("\"start\":5,\"length\":5") || response.body().contains("\"length\":5,\"start\":5"),
				response.body());
		response = postForm("/mtext/app/analyze/semantics?" + AUTH, "content=" + URLEncoder.encode("A plain text.", StandardCharsets.UTF_8));
		assertEquals(200, response.statusCode(), response.body());
		// A text without a match gives an empty matches array.
		assertEquals("{\"matches\":[]}", response.body());
	}

	@Test
	void inlineChartIsPreviewedAsPng() throws Exception
	{
		String chart = "<Chart xmlns=\"urn:dorrevia:mtext:tonic:charts\" width=\"10cm\" height=\"6cm\" chartType=\"pie\"><DataSeries>"
				+ "<NumberDataRow><Labels><String>a</String><String>b</String></Labels><Double>1</Double><Double>2</Double></NumberDataRow>"
				+ "</DataSeries></Chart>";
		// The chart XML is passed in the query, with imageType naming the chart namespace.
		HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(uri("/mtext/app/resource/inlinePreview?imageType="
				+ URLEncoder.encode("urn:dorrevia:mtext:tonic:charts", StandardCharsets.UTF_8) + "&inlineData="
				+ URLEncoder.encode(chart, StandardCharsets.UTF_8) + "&" + AUTH)).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
		// The first four bytes of a PNG are 0x89 and "PNG"; ISO-8859-1 maps each byte to one
		// character.
		assertEquals("\u0089PNG", new String(response.body(), 0, 4, StandardCharsets.ISO_8859_1));
	}

	@Test
	void inlineChartPreviewAsDataUriHoldsTheWholePng() throws Exception
	{
		String chart = "<Chart xmlns=\"urn:dorrevia:mtext:tonic:charts\" width=\"10cm\" height=\"6cm\" chartType=\"pie\"><DataSeries>"
				+ "<NumberDataRow><Labels><String>a</String><String>b</String></Labels><Double>1</Double><Double>2</Double></NumberDataRow>"
				+ "</DataSeries></Chart>";
		String type = "imageType=" + URLEncoder.encode("urn:dorrevia:mtext:tonic:charts", StandardCharsets.UTF_8);
		// The same chart is first fetched by GET as raw PNG bytes, then posted as a form, which
		// answers with a data URI whose Base64 must encode exactly those bytes.
		HttpResponse<byte[]> png = CLIENT.send(HttpRequest.newBuilder(uri("/mtext/app/resource/inlinePreview?" + type + "&inlineData="
				+ URLEncoder.encode(chart, StandardCharsets.UTF_8) + "&" + AUTH)).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, png.statusCode(), new String(png.body(), StandardCharsets.UTF_8));
		HttpResponse<String> response = postForm("/mtext/app/resource/inlinePreview?" + type + "&" + AUTH,
				"inlineData=" + URLEncoder.encode(chart, StandardCharsets.UTF_8));
		assertEquals(200, response.statusCode(), response.body());
		// the encoder breaks its lines after 76 characters
		assertEquals("data:application/png;base64," + Base64.getEncoder().encodeToString(png.body()),
				response.body().replaceAll("\\s", ""));
	}

	@Test
	void favouriteTemplateIsListed() throws Exception
	{
		// Posted with a token and an empty form; the template path is part of the URL.
		HttpResponse<String> response = postFormWithToken("/mtext/app/resource/addFavourite/library/Demo/Letter.template?" + AUTH, "");
		assertEquals(200, response.statusCode(), response.body());
		// the library's project metadata gives its templates their roles
		response = get("/mtext/app/resource/templateFavourites?" + AUTH);
		assertEquals(200, response.statusCode(), response.body());
		// The template's name and folder path must appear as attributes, with the path written
		// with backslashes.
		assertTrue(response.body().contains("name=\"Letter.template\" path=\"\\library\\Demo\""), response.body());
	}

	@Test
	void libraryTemplateIsExportedAsPdf() throws Exception
	{
		// to the export destination of the default format, and to the library's destination "pdf", named
		// without the "export-" prefix
		for (String destinations : new String[] { "", "destinations=pdf&" })
		{
			// The first pass adds no destinations parameter, the second asks for the destination
			// "pdf".
			HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(uri("/mtext/app/resource/export/%5Clibrary%5CDemo%5CLetter.template?"
					+ destinations + AUTH)).build(), HttpResponse.BodyHandlers.ofByteArray());
			assertEquals(200, response.statusCode(), destinations + new String(response.body(), StandardCharsets.UTF_8));
			// Each body must start with the PDF signature "%PDF"; the message tells which pass
			// failed.
			assertEquals("%PDF", new String(response.body(), 0, 4, StandardCharsets.ISO_8859_1), destinations);
		}
	}
}
