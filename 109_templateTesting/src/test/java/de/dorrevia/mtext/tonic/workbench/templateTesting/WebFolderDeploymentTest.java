package de.dorrevia.mtext.tonic.workbench.templateTesting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import de.dorrevia.stubs.docserver.DocServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bundle's built /web folder deployed as TemplateTestingPlugin.startJettyServer() deploys it (a
 * WebAppContext on the folder at /mtext, parent loader first, a free port); the plug-in's own start
 * needs the platform's bundle lookup.
 */
class WebFolderDeploymentTest
{
    private static Server sServer;
    private static DocServer sDocServer;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception
    {
        // the document server that the back end's connection pool connects to
        sDocServer = new DocServer(0, "alice", "secret");
        sDocServer.start();
        System.setProperty("Url", "http://127.0.0.1:" + sDocServer.getPort());
        sServer = new Server(0);
        WebAppContext webapp = new WebAppContext();
        webapp.setWar(new File("target/classes" + TemplateTestingPlugin.JETTY_WEBAPP_DIR).toURI().toASCIIString());
        webapp.setContextPath(TemplateTestingPlugin.MTEXT_SERVER_CONTEXT_PATH);
        webapp.setParentLoaderPriority(true);
        sServer.setHandler(webapp);
        sServer.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        sServer.stop();
        sDocServer.stop();
    }

    private static HttpResponse<String> get(String path) throws Exception
    {
        int port = ((ServerConnector)sServer.getConnectors()[0]).getLocalPort();
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void pageOfTheWebFolderIsServed() throws Exception
    {
        HttpResponse<String> response = get("/mtext/timestamp.txt");
        assertEquals(200, response.statusCode());
    }

    @Test
    void restApplicationAnswersBelowTheContext() throws Exception
    {
        HttpResponse<String> response = get("/mtext/app/ui/login");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("var target = 'login';"), response.body());
        // the auth filter is mapped: the version needs a login
        assertEquals(401, get("/mtext/app/info/version").statusCode());
    }

    /** With the user's credentials in the URL, as the test action opens the editor, the server's version answers. */
    @Test
    void versionAnswersWithTheUsersCredentials() throws Exception
    {
        HttpResponse<String> response = get("/mtext/app/info/version?user=alice&passwordplain=secret");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("1.0.0-stand-in", response.body());
    }
}
