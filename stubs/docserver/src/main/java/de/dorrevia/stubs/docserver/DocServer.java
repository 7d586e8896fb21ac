package de.dorrevia.stubs.docserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.dorrevia.mtext.clientserver.ObjectFactory;
import de.dorrevia.mtext.clientserver.Protocols;
import de.dorrevia.mtext.clientserver.RequestData;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.TaskResultSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * STAND-IN for the document server, which is not part of this code base. It is not the real
 * server: it speaks the REST talker's wire protocol (a POST of the STR-encoded request data to
 * /mtext-internal-connector/communicate, answered with the STR-encoded task result set, both as
 * 065_clientserver writes them), logs in the users of its user store (at its start the one user
 * and password given) and keeps folders, documents and their versions in memory. Each login works
 * as its user (his record, name, home folder and the documents he writes); it tells the time of the
 * last activation or synchronisation and of the last change of users, roles or rights. It serves
 * the library ("\library\...": resources, lists, folder hashes) from a folder named at its
 * start; {@code stubs/docserver/library} is a plainest one.
 * The library's projects (its folders with a ".project.configuration", on disk or activated) are listed
 * and delivered as complete activation packages (version 1), its users' properties and its
 * own statistics (one text server component) are answered; its user administration (Users) and
 * the Control Center's tasks (Activations) keep their state in memory. Any other task gets the
 * plainest answer: a result of the class the client expects.
 * <p>
 * Start: {@code java -cp ... de.dorrevia.stubs.docserver.DocServer [port] [user] [password] [library]},
 * or the system properties {@code docserver.port}, {@code docserver.user}, {@code docserver.password},
 * {@code docserver.library} (defaults 8080, admin, admin, no library). Clients point the REST
 * talker's {@code rest.Url} at {@code http://localhost:<port>}.
 */
public class DocServer
{
	/** The path the REST talker posts to. */
	public static final String PATH = "/mtext-internal-connector/communicate";
	/** The implementation version the stand-in tells its clients at login. */
	public static final String VERSION = "1.0.0-stand-in";

	private final HttpServer mServer;
	private final TaskHandler mHandler;

	public DocServer(int port, String user, String password) throws IOException
	{
		this(port, user, password, null);
	}

	/** A server that serves the library from the folder given (none when null). */
	public DocServer(int port, String user, String password, File library) throws IOException
	{
		mHandler = new TaskHandler(new DocStore(), user, password, library == null ? null : new Library(library));
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext(PATH, this::communicate);
	}

	public void start()
	{
		mServer.start();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	/** The port the server listens on (the one given, or the one chosen for port 0). */
	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	private void communicate(HttpExchange exchange) throws IOException
	{
		try (exchange)
		{
			if (!"POST".equals(exchange.getRequestMethod()))
			{
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			byte[] request = exchange.getRequestBody().readAllBytes();
			byte[] reply;
			try
			{
				reply = answer(request);
			}
			catch (Exception e)
			{
				byte[] text = String.valueOf(e).getBytes(java.nio.charset.StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(400, text.length);
				exchange.getResponseBody().write(text);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
		}
	}

	/**
	 * Reads one request as RequestDataWriter/StrWriter wrote it (greeting, protocol name and
	 * version, the request data object) and writes the answer as TaskResultSetReader/StrReader read
	 * it.
	 */
	byte[] answer(byte[] request) throws Exception
	{
		InputStream in = new ByteArrayInputStream(request);
		byte[] greeting = in.readNBytes(4);
		byte[] name = in.readNBytes(3);
		byte[] version = in.readNBytes(3);
		if (!Arrays.equals(greeting, Protocols.C_CSGREETING) || !Arrays.equals(name, Protocols.C_STRPROTOCOL)
				|| !Arrays.equals(version, Protocols.C_STRPROTOCOLVERSION))
			throw new IOException("Not a request of the STR protocol");
		RequestData data = (RequestData) ObjectFactory.read(new StreamParser(in));

		TaskResultSet results = mHandler.execute(data);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Protocols.C_SCGREETING);
		out.write(Protocols.C_STRPROTOCOL);
		out.write(Protocols.C_STRPROTOCOLVERSION);
		ObjectFactory.write(new StreamParser(out), results, ObjectFactory.ID_RESULTSET);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException
	{
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("docserver.port", "8080"));
		String user = args.length > 1 ? args[1] : System.getProperty("docserver.user", "admin");
		String password = args.length > 2 ? args[2] : System.getProperty("docserver.password", "admin");
		String library = args.length > 3 ? args[3] : System.getProperty("docserver.library");
		DocServer server = new DocServer(port, user, password, library == null ? null : new File(library));
		server.start();
		System.out.println("Document server stand-in listening on http://localhost:" + server.getPort());
	}
}
