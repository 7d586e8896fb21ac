/*
 * Starts one DocServer on a free port over the library folder and connects a client through the
 * REST URL property. It then stores four documents once for all tests: a Tonic letter copied from
 * the library, two classic documents (one calling the model #Greeting), and a Tonic document whose
 * container refers to a model the library does not hold. Most tests drive the shared client
 * through server jobs: begin, queue calls such as open, export, validate, print or resolve, then
 * execute, and read results after execute returns. Content of a document opened in one job is read
 * in a later job after assignDocument attaches it there.
 */
package de.dorrevia.mtext.client.impl.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentLineIterator;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.TextLine;
import de.dorrevia.mtext.api.ValidationResult;
import de.dorrevia.mtext.api.ValidationResultState;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.PrintResult;
import de.dorrevia.mtext.api.server.MTextFactory;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.clientserver.MTextRequestData;
import de.dorrevia.mtext.clientserver.TaskExecuteDataProvisioningData;
import de.dorrevia.mtext.clientserver.TaskResultPrintLst;
import de.dorrevia.mtext.clientserver.TaskResultExecuteDataProvisioning;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.stubs.docserver.DocServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The document server stand-in hands formatting and data provisioning to the server's services,
 * reached through the client API as the web back end reaches them: export and print of
 * a Tonic document (093's formatter service) and of a classic one (the classic formatter), model
 * resolution of a Tonic document, data provisioning through 089's example provider, the preview's print
 * list. The stand-in serves the library it ships.
 */
class DocServerServicesTest
{
	/**
	 * Resolved against the JVM working directory, so the tests must run from a folder whose parent
	 * holds stubs.
	 */
	private static final File LIBRARY = new File("../stubs/docserver/library");
	/**
	 * Server and client are static and shared by every test, so the stored document names are
	 * common to all of them.
	 */
	private static DocServer sServer;
	private static MTextServer sClient;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the server choose a free port, and getPort then supplies the real one for
		// the client URL; the login and password must match the connect call below.
		sServer = new DocServer(0, "alice", "secret", LIBRARY);
		sServer.start();
		Properties configuration = new Properties();
		// This key points the mtext API's REST communication at the local server.
		configuration.setProperty("dorrevia.env.mtextclient.mtext.communication.rest.Url",
				"http://127.0.0.1:" + sServer.getPort());
		sClient = MTextFactory.connect("alice", "secret", configuration);
		Content letter = new Content();
		// The stored "letter" holds the same bytes as the library template, so the stored export
		// and the library-path export render the same content.
		letter.setTonicContent(Files.readAllBytes(new File(LIBRARY, "Demo/Letter.template").toPath()));
		store("letter", letter);
		Content classic = new Content();
		// Set as main content bytes rather than Tonic content, so the stored document is classic;
		// the validation test expects it to come out OK.
		classic.setMainContentBytes(".BASE Demo\n.FON Arial,12,ON,93,120,F0\n.PAR\nHello classic world.\n"
				.getBytes(StandardCharsets.UTF_8));
		store("classic", classic);
		Content call = new Content();
		// The #Greeting line between .XON and .XOF is the call that the model-execution test
		// expects to be replaced by the library model's text.
		call.setMainContentBytes(".BASE Demo\n.FON Arial,12,ON,93,120,F0\n.PAR\nBefore.\n.XON\n#Greeting\n.XOF\n.PAR\nAfter.\n"
				.getBytes(StandardCharsets.UTF_8));
		store("call", call);
		Content missing = new Content();
		// The only container part refers to Demo/Missing.model; both the validation test and the
		// resolution test expect that name in their errors.
		missing.setTonicContent(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root xmlns=\"urn:dorrevia:mtext:tonic:dom\"><RootPart>"
				+ "<Document><Section><Container><ContainerPartRef uri=\"mtx:/library/Demo/Missing.model\"/></Container>"
				+ "</Section></Document></RootPart></Root>").getBytes(StandardCharsets.UTF_8));
		store("missing", missing);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The client is closed first, while the server still answers.
		sClient.close();
		sServer.stop();
	}

	/**
	 * Each document gets its own job: create with a null type, copy the content through the
	 * DocumentImpl cast (the API interface has no such method), save, close, then execute sends
	 * the queued work.
	 */
	private static void store(String name, Content content) throws Exception
	{
		ServerJob job = sClient.createJob();
		job.begin();
		PersistentTextDocument document = job.createPersistentTextDocument(name, null);
		((DocumentImpl) document).copyContentFrom(new SourceContent(content, null), false);
		document.save();
		document.close();
		job.execute();
	}

	/**
	 * Opens the document read-only and queues the export into the byte stream; the stream is read
	 * only after execute, once the queued export has run.
	 */
	private static byte[] export(String name, String format) throws Exception
	{
		ServerJob job = sClient.createJob();
		job.begin();
		PersistentTextDocument document = job.openTextDocument(name, DocumentAccessMode.SHARED_READ_ONLY, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		job.exportDocument(document, format, out,
				sClient.getConfigurationFactory().newExportDocumentConfiguration(),
				sClient.getConfigurationFactory().newExportResult());
		job.execute();
		return out.toByteArray();
	}

	/**
	 * ISO-8859-1 maps every byte to exactly one char; Math.min guards short data, e.g. 2 bytes
	 * with length 4 give a 2-char string, so the assertion fails instead of throwing.
	 */
	private static String head(byte[] data, int length)
	{
		return new String(data, 0, Math.min(length, data.length), StandardCharsets.ISO_8859_1);
	}

	@Test
	void exportOfATonicDocumentIsAPdf() throws Exception
	{
		// "%PDF" is the signature at the start of every PDF file.
		assertEquals("%PDF", head(export("letter", "application/pdf"), 4));
	}

	@Test
	void exportOfAClassicDocumentIsAPdf() throws Exception
	{
		assertEquals("%PDF", head(export("classic", "application/pdf"), 4));
	}

	@Test
	void exportOfALibraryDocumentIsAPdf() throws Exception
	{
		// A backslash-qualified path names the library document itself, not one stored in setUp.
		assertEquals("%PDF", head(export("\\library\\Demo\\Letter.template", "application/pdf"), 4));
	}

	@Test
	void validationOfAClassicDocumentAnswersItsState() throws Exception
	{
		ServerJob job = sClient.createJob();
		job.begin();
		PersistentTextDocument document = job.openTextDocument("classic", DocumentAccessMode.SHARED_READ_ONLY, null);
		ValidationResult result = sClient.getConfigurationFactory().newValidationResult();
		job.validateDocument(document, sClient.getConfigurationFactory().newPrintConfiguration(),
				sClient.getConfigurationFactory().newPrintResult(), result);
		job.execute();
		// The ValidationResult is filled in by execute, not by the validateDocument call, so its
		// state is checked afterwards.
		assertEquals(ValidationResultState.OK, result.getState());
	}

	@Test
	void validationOfATonicDocumentReportsItsMissingPart() throws Exception
	{
		ServerJob job = sClient.createJob();
		job.begin();
		PersistentTextDocument document = job.openTextDocument("missing", DocumentAccessMode.SHARED_READ_ONLY, null);
		ValidationResult result = sClient.getConfigurationFactory().newValidationResult();
		job.validateDocument(document, sClient.getConfigurationFactory().newPrintConfiguration(),
				sClient.getConfigurationFactory().newPrintResult(), result);
		job.execute();
		assertEquals(ValidationResultState.ERROR, result.getState());
		// The first error's message must name the unresolved model.
		assertTrue(result.getErrors().next().getMessage().contains("Missing.model"));
	}

	@Test
	void executingTheModelsOfAClassicDocumentAnswersItsLines() throws Exception
	{
		ServerJob job = sClient.createJob();
		job.begin();
		// Opened READ_WRITE because executing the models rewrites the content.
		PersistentTextDocument document = job.openTextDocument("call", DocumentAccessMode.READ_WRITE, null);
		job.executeDocumentModels(document, null);
		job.execute();
		// The lines are read in a second job after assignDocument, because the first job has
		// already executed.
		ServerJob after = sClient.createJob();
		after.begin();
		after.assignDocument(document);
		List<String> lines = new ArrayList<>();
		for (DocumentLineIterator it = document.getDocumentContent().getDocumentLineIterator(); it.hasNext();)
			lines.add(((TextLine) it.next()).getText());
		document.close();
		after.execute();
		// the library's model #Greeting in place of its call; the font substitution is a warning
		assertTrue(lines.contains("Hello from the greeting model.") && !lines.contains("#Greeting"), lines::toString);
	}

	@Test
	void executingTheModelsOfATonicDocumentLeavesIt() throws Exception
	{
		ServerJob job = sClient.createJob();
		job.begin();
		PersistentTextDocument document = job.openTextDocument("letter", DocumentAccessMode.READ_WRITE, null);
		// The open runs alone first, so the document's type is known before any models are queued.
		job.execute();
		// stored without a type, its Tonic content makes it one: the client skips its models
		assertEquals(DocumentType.TONIC, ((DocumentImpl) document).getDocumentType());
		ServerJob execute = sClient.createJob();
		execute.begin();
		execute.assignDocument(document);
		// There is no assertion after this; the test passes as long as execute throws nothing for
		// a Tonic document.
		execute.executeDocumentModels(document, null);
		execute.execute();
	}

	/** The Documents view's preview asks for the print list of the destination "preview". */
	@Test
	void thePrintListIsThePreviewsOutput() throws Exception
	{
		// The cast to the implementation builds a raw request, bypassing the ServerJob API.
		MTextServerImpl server = (MTextServerImpl) sClient;
		for (String name : List.of("letter", "classic"))
		{
			MTextRequestData data = server.newRequestData();
			// Queues one print-list task for the named document in the home folder and the
			// destination "preview".
			data.addTaskData(((JobImpl) server.createJob()).prepareGetPrintLstData(server.getHomeFolder().getName(), -1, name, -1, -1,
					"preview", true));
			TaskResultPrintLst list = (TaskResultPrintLst) server.execute(data).getResult(0);
			// A return code of 0 means success; otherwise the server's error text becomes the
			// failure message.
			assertEquals(0, list.getReturnCode(), list.getError());
			// The first 80 bytes must carry the FOP intermediate-format namespace, the preview's
			// output format.
			assertTrue(head(list.getData(), 80).contains("http://xmlgraphics.apache.org/fop/intermediate"), name);
		}
	}

	@Test
	void resolvingAMissingPartReportsIt() throws Exception
	{
		ServerJob job = sClient.createJob();
		job.begin();
		PersistentTextDocument document = job.openTextDocument("missing", DocumentAccessMode.READ_WRITE, null);
		job.resolveDocumentModels(document, null);
		// The failure surfaces from execute, not from resolveDocumentModels, because that call is
		// only queued.
		JobExecutionException e = assertThrows(JobExecutionException.class, job::execute);
		assertTrue(e.toString().contains("Missing.model"), e::toString);
	}

	@Test
	void printWritesTheDestinationsOutput() throws Exception
	{
		// a Tonic and a classic document: both results name the file written
		for (String name : List.of("letter", "classic"))
		{
			ServerJob job = sClient.createJob();
			job.begin();
			PersistentTextDocument document = job.openTextDocument(name, DocumentAccessMode.SHARED_READ_ONLY, null);
			PrintResult result = sClient.getConfigurationFactory().newPrintResult();
			job.printDocument(document, "print", sClient.getConfigurationFactory().newPrintConfiguration(), result);
			job.execute();
			// The PrintResult entry "FileName" holds the path of the file that the destination
			// "print" wrote; the finally block deletes it even when the assertion fails.
			File written = new File((String) result.get("FileName"));
			try
			{
				assertEquals("%PDF", head(Files.readAllBytes(written.toPath()), 4));
			}
			finally
			{
				written.delete();
			}
		}
	}

	@Test
	void resolvingTheModelsOfATonicDocumentAnswersItsContent() throws Exception
	{
		ServerJob job = sClient.createJob();
		job.begin();
		PersistentTextDocument document = job.openTextDocument("letter", DocumentAccessMode.READ_WRITE, null);
		// After resolution the document's embedded /content.xml is read in a later job and must
		// contain the letter's text.
		job.resolveDocumentModels(document, null);
		job.execute();
		ServerJob after = sClient.createJob();
		after.begin();
		after.assignDocument(document);
		assertTrue(new String(document.getEmbeddedObject("/content.xml").readAllBytes(), StandardCharsets.UTF_8)
				.contains("Kind regards"));
		document.close();
		after.execute();
	}

	@Test
	void dataProvisioningAnswersTheExampleProvidersData() throws Exception
	{
		// Names the provider Datenquelle_aus_ID and passes ID 4711 with PfadInRepository and
		// DatenquelleExtension; the test expects the returned data to carry that ID as
		// value="4711".
		TaskExecuteDataProvisioningData task = new TaskExecuteDataProvisioningData("Datenquelle_aus_ID",
				Map.of("ID", "4711", "PfadInRepository", "mtx://\\library\\Data\\", "DatenquelleExtension", ".xml"),
				null, null, Map.of());
		// executeSingleTask sends the task outside any ServerJob.
		TaskResultExecuteDataProvisioning result = (TaskResultExecuteDataProvisioning) ((MTextServerImpl) sClient)
				.executeSingleTask(task);
		assertEquals(0, result.getReturnCode(), result.getError());
		assertTrue(new String(result.getData(), StandardCharsets.UTF_8).contains("value=\"4711\""));
	}
}
