/*
 * Imports translations from a CSV file into selected template and model documents in the
 * workspace. The CSV page supplies the file path and the input page supplies the resources.
 * performFinish then runs the import as a forked operation: the multilingual tool collects changed
 * documents first, and files are rewritten only after the user accepts any reported problems. A
 * shared problem reporter gathers error messages and counts updated files, and its state decides
 * which summary dialog is shown at the end.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.multilingual.MultilingualTool;
import de.dorrevia.mtext.tonic.multilingual.ProblemReporter;
import de.dorrevia.mtext.tonic.serialize.DOMSerializationStrategy;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.XMLSerializer;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import lombok.SneakyThrows;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class TonicTranslationsImportWizard extends Wizard implements INewWizard {
	/**
	 * The reporter and the import tool receive this same provider instance, so both resolve
	 * documents and names the same way.
	 */
	private final TonicTranslationsResourceProvider mResourceProvider = new TonicTranslationsResourceProvider();

	private IStructuredSelection mWorkbenchSelection;

	private TonicTranslationsImportInputPage mSelectInputDocumentsPage;
	private TonicTranslationsImportCSVPage mSelectInputCSVPage;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle(Messages.getString("TonicTranslationsImportWizard.Title"));
		mWorkbenchSelection = selection;
	}

	@Override
	public void addPages() {
		// The CSV page is added first, so it is the first page shown.
		addPage(mSelectInputCSVPage = new TonicTranslationsImportCSVPage());
		addPage(mSelectInputDocumentsPage = new TonicTranslationsImportInputPage(mWorkbenchSelection));
	}

	@Override
	public boolean performFinish() {
		List<IResource> resources = mSelectInputDocumentsPage.getFiles();
		String csvFile = mSelectInputCSVPage.getFile();

		TranslationsImportProblemReporter reporter = new TranslationsImportProblemReporter(mResourceProvider, csvFile);

		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					performFinish(monitor, reporter, resources, csvFile);
				} catch (Exception e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};

		try {
			// Runs the operation forked and not cancelable; failures inside it arrive here wrapped
			// in InvocationTargetException.
			getContainer().run(true, false, op);

			// Any messages still held in the reporter turn the summary into an error dialog that
			// lists them after the updated file count.
			if (!reporter.getMessages().isEmpty()) {
				CommonPlugin.errorMessage(getClass(),
						Messages.getString("TonicTranslationsImportWizard.finishedWithErrorsTitle"),
						MessageFormat.format(Messages.getString("TonicTranslationsImportWizard.finishedWithErrors"),
								reporter.getUpdatedFiles()) + "\n" + reporter.getMessages());
			} else {
				CommonPlugin.displayMessage(null,
						Messages.getString("TonicTranslationsImportWizard.finishedTitle"),
						MessageFormat.format(Messages.getString("TonicTranslationsImportWizard.finished"),
								reporter.getUpdatedFiles()));
			}
		} catch (Exception e) {
			// The cause of a wrapped exception supplies the shown message, and the count still
			// reports files written before the failure.
			CommonPlugin.errorMessage(getClass(), null,
					Messages.getString("TonicTranslationsImportWizard.finishedWithErrorsTitle"),
					MessageFormat.format(Messages.getString("TonicTranslationsImportWizard.finishedWithErrors"),
							reporter.getUpdatedFiles()) + "\n"
							+ (e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e).getMessage(),
					e);
		}

		// Always true, so the wizard closes whatever the outcome.
		return true;
	}

	@SneakyThrows
	private void performFinish(IProgressMonitor monitor, TranslationsImportProblemReporter reporter,
			List<IResource> resources, String csvFile) {
		MultilingualTool tool = new MultilingualTool();

		// Only files are imported; folders or other resources in the selection are dropped.
		List<IFile> files = resources.stream().filter(r -> r instanceof IFile).map(r -> (IFile) r)
				.collect(Collectors.toList());
		List<DocumentToUpdate> documents = new ArrayList<>();

		String csv;

		try {
			csv = new String(Files.readAllBytes(Paths.get(csvFile)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// An unreadable CSV ends the import before any document is loaded or written.
			reporter.csvLoadError(e.getMessage());
			return;
		}

		// The callback only collects each changed document; nothing is written while the tool
		// runs.
		tool.importTranslations(files, csv, (file, document) -> documents.add(new DocumentToUpdate(file, document)),
				mResourceProvider, reporter);

		// If the import reported errors, the user decides whether to write anyway. No returns with
		// no file changed, and Yes clears the messages so the final summary lists only later
		// failures.
		if (reporter.hasErrors()) {
			if (!CommonPlugin.questionYesNoMessage(
					Messages.getString("TonicTranslationsImportWizard.errorsInImportTitle"),
					Messages.getString("TonicTranslationsImportWizard.errorsInImport") + "\n" + reporter.getMessages()))
				return;

			reporter.clearErrors();
		}

		XMLSerializer serializer = new XMLSerializer(new DOMSerializationStrategy());

		for (DocumentToUpdate d : documents) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			// The Closeable returned by startResource is closed after each file, whether its write
			// succeeded or not.
			try (Closeable cur = reporter.startResource(d.mFile)) {
				serializer.write(buffer, d.mDocument);
				// Contents are replaced with force and with history kept; the count rises only
				// after this succeeds.
				d.mFile.setContents(buffer.toByteArray(), true, true, monitor);
				reporter.mUpdatedFiles++;
			} catch (SerializationException | XMLStreamException | CoreException e) {
				// A failing file is reported and the loop moves on to the next document.
				reporter.unexpectedError(e);
			} catch (IOException e) {
				// ignored
			}

		}
	}

	/**
	 * Collects error messages in memory, logs each one, and counts the files written.
	 */
	static class TranslationsImportProblemReporter extends ProblemReporter {
		private final List<String> mMessages = new ArrayList<>();
		private int mUpdatedFiles;

		TranslationsImportProblemReporter(MultilingualTool.ResourceProvider resources, String csvFileName) {
			super(resources, csvFileName);
		}

		@Override
		public void error(String message) {
			mMessages.add(message);

			CommonPlugin.logError(TonicTranslationsImportWizard.class, message);
		}

		public boolean hasErrors() {
			return !mMessages.isEmpty();
		}

		public void clearErrors() {
			mMessages.clear();
		}

		public String getMessages() {
			StringBuilder result = new StringBuilder();

			for (String msg : mMessages) {
				// Joins messages with newlines and no trailing one, so messages a and b give a,
				// newline, b.
				if (!result.isEmpty())
					result.append("\n");

				result.append(msg);
			}

			return result.toString();
		}

		public void fileUpdated() {
			mUpdatedFiles++;
		}

		public int getUpdatedFiles() {
			return mUpdatedFiles;
		}
	}

	/**
	 * Pairs a workspace file with the document tree to be serialized back into it.
	 */
	private class DocumentToUpdate {
		private final IFile mFile;
		private final Element<?, ?> mDocument;

		DocumentToUpdate(IFile file, Element<?, ?> doc) {
			mFile = file;
			mDocument = doc;
		}
	}
}
