/*
 * One DocServer with the sample library and one client session serve both tests; close() shuts
 * them down after the last test. save() writes the document "letter" in separate jobs, so two
 * calls leave two stored versions. The first test compares those versions for a printer that
 * doesn't exist and expects the exact "No printer" message; it is skipped without a display,
 * because the editor formats in Swing. The second test passes data that isn't an MFD document and
 * expects the job's runtime exception to carry the print error, which names the split id.
 */
package de.dorrevia.mtext.client.impl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.dorrevia.mtext.api.ChangeableDocumentContent;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.MomsMfdDocument;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.client.ClientConfigurationFactory;
import de.dorrevia.mtext.api.client.ClientJob;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.client.MTextClientLocalOmsDocumentPrintException;
import de.dorrevia.mtext.api.client.MTextClientRuntimeException;
import de.dorrevia.mtext.api.client.MTextFactory;
import de.dorrevia.stubs.docserver.DocServer;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client job's local prints through the editor: two stored versions are compared and the marked
 * document formatted before the print finds no printer, and an MFD document that can't be read is
 * reported as the MFD print's error.
 */
class ClientPrintTest
{
	private static DocServer sServer;
	private static MTextClient sClient;

	@BeforeAll
	static void connect() throws Exception
	{
		// the editor formats in Swing: Xvfb on the display that the surefire configuration names,
		// ending by itself with this JVM, its only client
		String display = System.getenv("DISPLAY");
		// Xvfb is started only when DISPLAY is set, no X socket exists for that display yet, and
		// /usr/bin/Xvfb is executable. substring(1) drops the leading colon, so DISPLAY ":99"
		// checks /tmp/.X11-unix/X99.
		if (display != null && !new File("/tmp/.X11-unix/X" + display.substring(1)).exists()
				&& Files.isExecutable(Paths.get("/usr/bin/Xvfb")))
		{
			// "-terminate" makes Xvfb exit once its last client disconnects. Its output is
			// discarded, so nothing has to read it.
			new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp", "-terminate")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// Waits at most 50 × 100 ms, that is five seconds, for the display's socket to appear,
			// and goes on either way.
			for (int i = 0; i < 50 && !new File("/tmp/.X11-unix/X" + display.substring(1)).exists(); i++)
				TimeUnit.MILLISECONDS.sleep(100);
		}
		sServer = new DocServer(0, "alice", "secret", new File("../stubs/docserver/library"));
		sServer.start();
		Properties configuration = new Properties();
		configuration.setProperty("dorrevia.env.mtextclient.mtext.communication.rest.Url",
				"http://127.0.0.1:" + sServer.getPort());
		// The session stays open for all tests and is closed in close() while the server is still
		// running.
		sClient = MTextFactory.connect("alice", "secret", configuration);
	}

	@AfterAll
	static void close() throws Exception
	{
		sClient.close();
		sServer.stop();
	}

	/** Saves one more version of the letter, its content the lines so far and the line given. */
	private static void save(String line, boolean create) throws Exception
	{
		// When create is true, this job makes "letter" in project Demo with versioning on.
		// Otherwise one job opens the existing letter read-write and executes, and a second job
		// gets the document through assignDocument. The line is then added and saved in that
		// second job.
		ClientJob job = sClient.createJob();
		job.begin();
		PersistentTextDocument document;
		if (create)
		{
			document = job.createPersistentTextDocument("letter", "Demo", null);
			// each save keeps its version
			document.setVersioning(true);
		}
		else
		{
			document = job.openTextDocument("letter", DocumentAccessMode.READ_WRITE, null);
			// The open only runs when its job executes, so the document is available before it is
			// handed to the fresh job below.
			job.execute();
			job = sClient.createJob();
			job.begin();
			job.assignDocument(document);
		}
		((ChangeableDocumentContent) document.getDocumentContent()).addTextLine(line);
		// Save, close, then execute the job. With versioning on, each call to save() leaves one
		// more stored version.
		document.save();
		document.close();
		job.execute();
	}

	@Test
	void versionComparisonIsFormattedForTheLocalPrinter() throws Exception
	{
		// assumeFalse skips the test instead of failing it when there is no display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "No display for the editor");
		save("Dear customer,", true);
		save("the second version adds this line.", false);
		ClientJob job = sClient.createJob();
		job.begin();
		PersistentTextDocument letter = job.openTextDocument("letter", DocumentAccessMode.SHARED_READ_ONLY, null);
		job.execute();
		List<DocumentVersion> versions = new ArrayList<>();
		letter.getDocumentInformation().getDocumentVersions().forEachRemaining(v -> versions.add(v));
		// Two versions: one from the create and one from the second save.
		assertEquals(2, versions.size());

		ClientJob compare = sClient.createJob();
		compare.begin();
		ClientConfigurationFactory factory = (ClientConfigurationFactory) sClient.getConfigurationFactory();
		// The comparison runs in a job of its own. The printer "NoSuchPrinter" is unknown, and the
		// message must name it in quotes, exactly as written.
		MTextClientRuntimeException e = assertThrows(MTextClientRuntimeException.class,
				() -> compare.printVersionComparisonOnLocalPrinter(versions.get(0), versions.get(1), "NoSuchPrinter",
						factory.newPrintVersionComparisonOnLocalPrinterConfiguration()));
		assertEquals("No printer \"NoSuchPrinter\" is available.", e.getMessage());
		// abort ends the job whose print threw, without executing it.
		compare.abort();
	}

	@Test
	void unreadableMfdDocumentIsReportedAsItsPrintError() throws Exception
	{
		// An anonymous MomsMfdDocument with split id 7 whose data is plain ASCII text, not an MFD
		// document. Only getSplitId and getData are supplied.
		MomsMfdDocument mfd = new MomsMfdDocument()
		{
			public Long getSplitId()
			{
				return 7L;
			}

			public InputStream getData()
			{
				return new ByteArrayInputStream("no MFD document".getBytes(StandardCharsets.US_ASCII));
			}
		};
		ClientJob job = sClient.createJob();
		job.begin();
		// The print configuration is null. The failure must arrive as the exception's first
		// reason, an MTextClientLocalOmsDocumentPrintException whose text carries "splitID: 7"
		// from getSplitId.
		MTextClientRuntimeException e = assertThrows(MTextClientRuntimeException.class,
				() -> job.printDataOnLocalPrinter(mfd, "NoSuchPrinter", null));
		assertTrue(e.getFirstReason() instanceof MTextClientLocalOmsDocumentPrintException, String.valueOf(e.getFirstReason()));
		assertTrue(e.getFirstReason().toString().contains("splitID: 7"), e.getFirstReason().toString());
		job.abort();
	}
}
