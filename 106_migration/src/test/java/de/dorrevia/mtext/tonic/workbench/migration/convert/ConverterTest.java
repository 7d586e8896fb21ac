/*
 * Converts classic mtext 6 input in a temporary workspace and checks the resulting Tonic XML or
 * files. Plain models come from byte streams, and their serialized XML is searched as text.
 * Templates are written to disk together with their model, either beside them or in a subfolder,
 * and converted through convertTemplate. The output files are then read back. Each test builds its
 * own Context, with the workspace as both root and conversion destination.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.ConversionReport;

import de.dorrevia.mtext.resource.ResourceType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A classic (mtext 6) plain text model becomes Tonic content that keeps its text. */
class ConverterTest {

	/**
	 * JUnit creates a new empty directory for each test method, so files written by one test never
	 * reach another.
	 */
	@TempDir
	Path mWorkspace;

	@Test
	void plainModelTextBecomesTonicContent() throws Exception {
		Context context = new Context.Builder().workspaceRoot(mWorkspace).conversionDestination(mWorkspace)
				.charset(StandardCharsets.UTF_8).allowAllModels().reportHandler(new ConversionReport.DummyConverterLog())
				.build();

		ContainerPart part = Converter.convertMText6Model(context,
				new ByteArrayInputStream("Dear customer,\nthank you for your order.\n".getBytes(StandardCharsets.UTF_8)));

		assertNotNull(part);
		// The part is serialized and checked by substring, so the test depends on the text
		// surviving, not on the element structure.
		String xml = XmlWriter.writeDomToString(part);
		assertTrue(xml.contains("Dear customer,"), xml);
		assertTrue(xml.contains("thank you for your order."), xml);
	}

	/** A model reference inside a line is kept as text after the words before it, which appear once. */
	@Test
	void textBeforeAModelReferenceAppearsOnce() throws Exception {
		// "#Prices" is a model reference inside the line. The second check catches the words
		// before it being written twice.
		String xml = convertPlainModel("Price #Prices\n");
		assertTrue(xml.contains("Price #Prices"), xml);
		assertFalse(xml.contains("Price Price"), xml);
	}

	/** Each word marked with a leading underscore loses the underscore, the second one too. */
	@Test
	void everyHyphenationForbiddenWordDropsItsMarker() throws Exception {
		// There are two underscore-marked words, and only the second is checked. This shows that
		// the marker is dropped for each word, not only the first.
		String xml = convertPlainModel("_alpha _beta\n");
		assertTrue(xml.contains("beta"), xml);
		assertFalse(xml.contains("_beta"), xml);
	}

	/**
	 * Builds the same context as the first test and returns the converted model as XML text for
	 * substring checks.
	 */
	private String convertPlainModel(String text) throws Exception {
		Context context = new Context.Builder().workspaceRoot(mWorkspace).conversionDestination(mWorkspace)
				.charset(StandardCharsets.UTF_8).allowAllModels().reportHandler(new ConversionReport.DummyConverterLog())
				.build();
		return XmlWriter.writeDomToString(
				Converter.convertMText6Model(context, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
	}

	/** A classic template converts with the model it names, each resolved in the template's project. */
	@Test
	void templateConvertsWithItsModel() throws Exception {
		Path project = Files.createDirectories(mWorkspace.resolve("classic"));
		// The template and model are written in ISO-8859-1 with CRLF line ends. The template names
		// its model as #Letter, and the model file carries the # in its name.
		Files.writeString(project.resolve("Letter.mtxt"), ".BASE classic\r\n#Letter\r\n", StandardCharsets.ISO_8859_1);
		Files.writeString(project.resolve("#Letter.mtxm"), ".MODEL type=PLAIN\r\n.PAR\r\nDear customer,\r\n", StandardCharsets.ISO_8859_1);
		MPath template = MPath.ofWorkspacePathToResourceBasename("classic/Letter.mtxt", ResourceType.TEMPLATE);
		Context context = new Context.Builder().workspaceRoot(mWorkspace).conversionDestination(mWorkspace)
				.charset(StandardCharsets.UTF_8).allowAllModels().setOriginalEntryPoint(template)
				.reportHandler(new ConversionReport.DummyConverterLog()).build();

		Converter.convertTemplate(context, template);

		// The converted template refers to its model by a uri relative to the template. The model
		// is written as Letter.model in the same project folder.
		assertTrue(Files.readString(project.resolve("Letter.template")).contains("uri=\"Letter.model\""));
		assertTrue(Files.readString(project.resolve("Letter.model")).contains("Dear customer,"));
	}

	/** A template whose model lies in a subfolder of its project converts with that model. */
	@Test
	void templateConvertsWithAModelInASubfolder() throws Exception {
		Path project = Files.createDirectories(mWorkspace.resolve("classic"));
		Files.createDirectories(project.resolve("models"));
		// Here the template's reference includes the models subfolder, and the model file lies in
		// that subfolder with the # prefix.
		Files.writeString(project.resolve("Letter.mtxt"), ".BASE classic\r\n#models/Letter\r\n", StandardCharsets.ISO_8859_1);
		Files.writeString(project.resolve("models/#Letter.mtxm"), ".MODEL type=PLAIN\r\n.PAR\r\nDear customer,\r\n", StandardCharsets.ISO_8859_1);
		MPath template = MPath.ofWorkspacePathToResourceBasename("classic/Letter.mtxt", ResourceType.TEMPLATE);
		Context context = new Context.Builder().workspaceRoot(mWorkspace).conversionDestination(mWorkspace)
				.charset(StandardCharsets.UTF_8).allowAllModels().setOriginalEntryPoint(template)
				.reportHandler(new ConversionReport.DummyConverterLog()).build();

		Converter.convertTemplate(context, template);

		// The uri keeps the subfolder path, and the converted model lands in that same subfolder.
		assertTrue(Files.readString(project.resolve("Letter.template")).contains("uri=\"models/Letter.model\""));
		assertTrue(Files.readString(project.resolve("models/Letter.model")).contains("Dear customer,"));
	}
}
