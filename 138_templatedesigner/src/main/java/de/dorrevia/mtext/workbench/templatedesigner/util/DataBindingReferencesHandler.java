package de.dorrevia.mtext.workbench.templatedesigner.util;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.ui.DocumentExportException;
import de.dorrevia.mtext.editor.ui.MSpellHyphenationEngine;
import de.dorrevia.mtext.editor.ui.SwingBarcodeResolver;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.UIHolder;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.editor.view.HyphenationMarkHyphenationEngine;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.FormatterException;
import de.dorrevia.mtext.format.MTextFormatter;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.statics.ImagePreloaderStaticSection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.editor.SourceContentProvider;
import de.dorrevia.mtext.workbench.common.editor.TestDocumentContentManager;
import de.dorrevia.mtext.workbench.common.handlers.IUpdateReferencesHandler;
import de.dorrevia.mtext.workbench.common.handlers.UpdateReferencesHandler;
import de.dorrevia.mtext.workbench.common.handlers.UpdateReferencesReport;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.property.TemplateProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.xmlgraphics.util.io.AbstractMultiOutputStream;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Handler for creating document references for data binding resources in the Update References Job
 *
 */
public class DataBindingReferencesHandler implements IUpdateReferencesHandler {


	@Override
	public ResourceType[] getResourceTypes() {
		// Templates are handled as well, because a template points to its test data binding and
		// that binding is what gets exported.
		return new ResourceType[] { ResourceType.DOCUMENT_DATA_BINDING, ResourceType.TEMPLATE };
	}

	@Override
	public void handleFile(IFile file, List<IFile> processedFiles, UpdateReferencesHandler.UpdateReferencesJob updateJob) throws ExecutionException {
		// Templates are mapped to their test data binding file. Every other resource type is
		// ignored.
		IFile databindingFile = null;
		if (ResourceType.TEMPLATE.equals(ResourceType.fromFilename(file.getName()))) {
			//templates access and save their test data binding properties
			databindingFile = TemplateProperties.getTestDataBindingFile(file);
		}
		else if (!ResourceType.DOCUMENT_DATA_BINDING.equals(ResourceType.fromFilename(file.getName()))) {
			return;
		}
		else {
			databindingFile = file;
		}

		// processedFiles is shared across calls, so a binding reached directly and through one or
		// more templates is queued only once. It stays marked even if loading its properties
		// fails, so it is not retried.
		if (!processedFiles.contains(databindingFile)) {
			processedFiles.add(databindingFile);

			DataBindingProperties properties = DataBindingProperties.getDataBindingProperties(databindingFile);
			try {
				properties.load(null);
				// A null regression-test flag counts as false.
				if (Boolean.TRUE.equals(properties.isForRegTest())) {
					List<Scenario> scenarios = properties.getTestScenarios();
					// Without this, a binding flagged for regression tests but lacking scenarios
					// would produce no reference at all.
					if (scenarios.isEmpty()) {
						// create default scenario in case no scenario has yet been defined
						scenarios.add(new Scenario("", "DEFAULT"));
					}
					updateJob.addExportBatch(new DataBindingExportRecord(databindingFile, scenarios));
				}
			}
			catch (CoreException | IOException e) {
				CommonPlugin.logError(DataBindingReferencesHandler.class, e.getLocalizedMessage(), e);
			}
			finally {
				properties.release();
			}
		}

	}

	private static final class DataBindingExportRecord implements UpdateReferencesHandler.IExportRecord {
		private IFile dataBindingFile;
		private List<Scenario> scenarios;

		public DataBindingExportRecord(IFile dbFile, List<Scenario> dbScenarios) {
			this.dataBindingFile = dbFile;
			this.scenarios = dbScenarios;
		}

		public List<Scenario> getScenarios() {
			return scenarios;
		}

		public IFile getDataBindingFile() {
			return dataBindingFile;
		}

		@Override
		public void doExport(Set<Destination> destinations, String pathInWorkspace, Date fixedDate, IProgressMonitor monitor, UpdateReferencesReport reporter) {
			doUpdateClassicReferences(this, destinations, pathInWorkspace, fixedDate, monitor, reporter);
		}

	}


	/**
	 * Exports one reference per destination and scenario pair. For example, 2 destinations and 3
	 * scenarios give 6 reference files, each using a new formatter. All of them share one metadata
	 * object.
	 */
	private static void doUpdateClassicReferences(DataBindingExportRecord dataBindingBatch, Set<Destination> destinations, String refLocationFolderName, Date fixedDate, IProgressMonitor monitor, UpdateReferencesReport reporter) {
		final IFile dataBindingFile = dataBindingBatch.getDataBindingFile();

		// create source content provider to create the source content for the data binding file
		final SourceContentProvider srcProvider = TestDocumentContentManager.getInstance().createSourceContentProvider(dataBindingFile);

		try {
			// get template which belongs to the data binding, this will also detect if an error occurs passing over the
			// data binding document name portion stored in the source content
			SourceContent sourceContent = srcProvider.createSourceContent(UpdateReferencesHandler.getResourceProvider(), null);
			if (sourceContent.getProperties().containsKey("template_name")) {
				String template = (String) sourceContent.getProperties().get("template_name");
				DocumentName templateDN = DocumentName.fromPath(template);
				String templateName = getTemplateName(templateDN);
				String[] elements =  templateDN.getFolderName().getPathElements();
				// The folder passed on for the reference location is built from the template
				// folder's path elements starting at index 2.
				String templateFolder = FolderName.fromPathElements(elements, 2, elements.length).getName();
				final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

				DocumentMetadata metadata = new DocumentMetadata(templateDN);
				// Every export in this batch uses the same fixed date and is marked as a
				// regression test.
				metadata.setFixedDate(fixedDate);
				metadata.setRegressionTest(true);

				// get formatter factory for export
				MTextFormatterFactory formatterFactory = getConfiguredFormatterFactory(UpdateReferencesHandler.getResourceProvider());

				for (Destination destination : destinations) {
					for (Scenario scenario : dataBindingBatch.getScenarios()) {
						MTextFormatter formatter = formatterFactory.newFormatter(CommonPlugin.getInstance().getDocumentUserInformationProvider(), destination.getName());
						
						IFile refFile = UpdateReferencesHandler.getReferenceFile(refLocationFolderName, destination, templateDN.getFolderName().getProjectName(), templateFolder, templateName, scenario.getLabel(), root);

						exportDataBinding(scenario, srcProvider, refFile, formatter, metadata, monitor, PathUtil.toWorkspacePath(template, true), reporter);
					}
				}

			}
			else {
				// A binding with no template_name gets no reference. It is reported once as a
				// GENERAL error for the data binding file.
				throw new CoreException(new Status(IStatus.ERROR, UpdateReferencesHandler.class,
						Messages.format("DataBindingReferencesHandler.DataBindingTemplateNotFound", 
								new Object[]{dataBindingFile.getFullPath().toOSString()})));
			}
		}
		catch (CoreException e) {
			CommonPlugin.logError(DataBindingReferencesHandler.class.getClass(), e.getLocalizedMessage(), e);
			reporter.reportClassicReference(dataBindingFile.getFullPath().toOSString(), 
					null, 
					UpdateReferencesReport.ErrorCode.GENERAL, 
					e.getLocalizedMessage());
		}
	}

	/**
	 * Generates the reference output for a scenario defined for a test document. The output is written to
	 * the refFile; in case of a multi stream output enumerated files are generated instead.
	 * @param scenario reference to the scenario definition for which the output will be generated
	 * @param srcProvider provider that creates the source content for the scenario
	 * @param refFile reference file to be written
	 * @param formatter formatter used for the export
	 * @param metadata metadata of the document to be formatted
	 * @param monitor progress monitor
	 * @param templateFile workspace path of the template, used for reporting
	 * @param reporter report receiving the result of the export
	 */
	public static void exportDataBinding(Scenario scenario,
			SourceContentProvider srcProvider,
			IFile refFile,
			MTextFormatter formatter,
			DocumentMetadata metadata,
			IProgressMonitor monitor,
			String templateFile,
			UpdateReferencesReport reporter) {
		try {
			// A CoreException raised here is reported as SOURCE_CONTENT_ERROR, unlike the failures
			// caught in the first catch.
			SourceContent srcContent = srcProvider.createSourceContent(UpdateReferencesHandler.getResourceProvider(), scenario);

			// fail with a ProjectClosedException if the project of the reference file has been closed
			UpdateReferencesHandler.checkClosedProject(refFile.getProject());
			
			// The stream is closed in the finally block even when formatting fails.
			AbstractMultiOutputStream outputStream = new UpdateReferencesHandler.MultiInputOutputStream(refFile, UpdateReferencesHandler::manageIgnoreList, monitor);
			try {
				formatDocument(formatter, metadata, srcContent, outputStream);
				// With multi stream output each stream writes its own file, so the default reference file is removed
				if (outputStream.isMultiStreamOutput()) {
					try {
						// A failed delete is only logged, and the export is still reported as
						// successful.
						refFile.delete(false, monitor);
					}
					catch (CoreException e) {
						CommonPlugin.logError(UpdateReferencesHandler.class.getClass(), e.getLocalizedMessage(), e); 
					}
				}
			}
			finally {
				outputStream.close();
			}

			// Success is reported only when formatting and closing the stream finished without an
			// exception.
			reporter.reportClassicReference(templateFile, refFile);
		}
		catch (OperationFailedException | UpdateReferencesHandler.ProjectClosedException | IOException e) {
			CommonPlugin.logError(UpdateReferencesHandler.class.getClass(), e.getLocalizedMessage(), e); 
			reporter.reportClassicReference(templateFile, refFile, 
					UpdateReferencesReport.ErrorCode.REFERENCE_CREATION_ERROR,
					e.getLocalizedMessage());
		}
		catch (CoreException e) {
			CommonPlugin.logError(UpdateReferencesHandler.class.getClass(), e.getLocalizedMessage(), e); 
			reporter.reportClassicReference(templateFile, refFile,
					UpdateReferencesReport.ErrorCode.SOURCE_CONTENT_ERROR,
					e.getLocalizedMessage());
		}
	}

    /**
     * Internal method to set up the formatter factory for the export of test documents (i.e. data binding tests).
     */
	protected static MTextFormatterFactory getConfiguredFormatterFactory(IResourceProvider resourceProvider) {
		// The hyphenation, barcode and encoding settings come from the shared UI instance. Only
		// the resource provider is taken from the argument.
		final UI ui = UIHolder.getInstance();

		// Hyphenation engine
		final HyphenationEngine hyphenationEngine =
			new HyphenationMarkHyphenationEngine(
				new MSpellHyphenationEngine(
					ui.getSpellDictionaryProvider(),
					ui.getResourceProvider(),
					ui.getSpellConfiguration()));

		// Formatter factory that will create the formatters
		MTextFormatterFactory formatterFactory =
			new MTextFormatterFactory(
					resourceProvider,
					new SwingBarcodeResolver(ui.getBarcodeEngine()),
					hyphenationEngine,
					getFormatterConfiguration(resourceProvider),
					ui.getConfiguration().getEncoding());

		// This registers the factory in a static slot, so each call replaces the provider set by
		// the previous call.
		ImagePreloaderStaticSection.setFormatterFactoryProvider(new ImagePreloaderStaticSection.FormatterFactoryProvider() {
			public MTextFormatterFactory getFormatterFactory() throws IllegalStateException{
				return formatterFactory;
			}
		});
		return formatterFactory;
	}


	static FormatterConfiguration getFormatterConfiguration(IResourceProvider resourceProvider) {
		FormatterConfiguration formatterConfiguration;
		try {
			ResourceProviderFormatterConfigurationProvider resourceProviderFormatterConfigurationProvider =
					new ResourceProviderFormatterConfigurationProvider(resourceProvider);
			// Server info warnings are suppressed, and missing extension classes do not fail
			// loading.
			resourceProviderFormatterConfigurationProvider.setSuppressServerInfoWarnings(true);
			resourceProviderFormatterConfigurationProvider.setRequireExtensionClasses(false);
			formatterConfiguration = resourceProviderFormatterConfigurationProvider.getFormatterConfiguration();
		} catch (ConfigurationException e) {
			// not much we can do, just use an empty default configuration
			Debug.warnException("Unable to load formatter configuration.", e);
			formatterConfiguration = new FormatterConfiguration();
		}
		return formatterConfiguration;
	}


	/**
	 * Formats the document to the specified OutputStream.
	 * @param formatter formatter used for formatting
	 * @param documentMetadata metadata of the document
	 * @param documentContent source content of the document
	 * @param target OutputStream that will received the generated output
	 * @throws OperationFailedException
	 */
	public static void formatDocument(MTextFormatter formatter,
			DocumentMetadata documentMetadata,
			SourceContent documentContent,
			OutputStream target
	) throws OperationFailedException {
		try {
			// The formatter reports problems into this list rather than throwing them, so the list
			// is checked after format returns.
			List<Exception> errors = new ArrayList<Exception>();

			// Reset the page range so that the whole document is rendered.
			formatter.setPageRange(null);
			formatter.format(documentContent, documentMetadata, target, formatter.getDestination().getRendererMimeType(), errors);

			// If conversion did not finish cleanly throw a DocumentExportException which will be passed up the stack.
			if (!errors.isEmpty()) {
				// The detailed text with every error message goes only to the debug log at level
				// 3. The thrown exception carries the summary, a localized message and the error
				// list.
				StringBuilder message = new StringBuilder("Formatting errors encountered while trying to export " + documentMetadata.getDocumentName());
				for (Exception e : errors) {
					message.append("\n");
					message.append(e.getMessage());
				}
				Debug.message(message.toString(), 3);
				throw new DocumentExportException("Formatting errors encountered while trying to export " + documentMetadata.getDocumentName(), Messages.format("DOCUMENT_FORMATTING_FAILED", new Object[] {documentMetadata.getDocumentName()}), errors);
			}
		}
		catch (IOException | FormatterException e) {
			// IOException and FormatterException both surface to callers as
			// OperationFailedException.
			throw new OperationFailedException(e);
		}
	}

	/**
	 * Returns template name without extension
	 * @param templateDocumentName
	 * @return template name without extension
	 */
	private static String getTemplateName(DocumentName templateDocumentName) {
		String result = templateDocumentName.getName();
		int extensionStart = result.lastIndexOf(".");
		// A dot at index 0 is not treated as an extension start. For example, "letter.xml" becomes
		// "letter", "a.b.c" becomes "a.b" and ".xml" stays unchanged.
		if (extensionStart > 0) result = result.substring(0, extensionStart);
		return result;
	}
}
