/*
 * Writes a one-paragraph .docx with Apache POI into a JUnit temp directory, creates a "demo"
 * folder beside it, and runs ConverterDocxToTonic with output resources that write into that
 * folder. The converted file, named after the .docx plus the wizard's default output extension, is
 * then read back as text and must contain the paragraph.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.docx.docx2tonic.ConverterDocxToTonic;
import de.dorrevia.mtext.tonic.docx.docx2tonic.DocxOutputResources;
import de.dorrevia.mtext.tonic.migration.utils.OutputStreamFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A .docx of our own becomes a Tonic template holding its text, converted as the wizard
 * converts each checked document (its target name and prefix, the default flags).
 */
class DocxImportWizardTest {

	@Test
	void wordDocumentBecomesTemplateWithItsText(@TempDir Path dir) throws Exception {
		File docx = dir.resolve("invoice.docx").toFile();
		// Document and stream are both closed before conversion starts, so the file is completely
		// written when the converter opens it.
		try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(docx)) {
			document.createStyles().setSpellingLanguage("en-US");
			document.createParagraph().createRun().setText("Thank you for your order");
			document.write(out);
		}
		Path project = Files.createDirectory(dir.resolve("demo"));

		// The prefix is the target cut before its last dot: if the extension begins with a dot,
		// "invoice.docx" plus the extension gives the prefix "invoice.docx".
		String target = docx.getName() + DocxImportWizard.DEFAULT_OUTPUT_EXTENSION;
		DocxOutputResources resources = new DocxOutputResources("demo", target.substring(0, target.lastIndexOf('.')),
				new OutputStreamFactory.Directory(project.toFile()));
		new ConverterDocxToTonic(docx, target, resources, ConverterDocxToTonic.FLAGS_DEFAULT).run();

		String template = Files.readString(project.resolve(target));
		assertTrue(template.contains("Thank you for your order"), template);
	}
}
