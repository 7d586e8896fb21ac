/*
 * Collects the regression test cases that belong to a Tonic template and its testcase file, and
 * renders each one into reference output files for a set of destinations. handleFile resolves
 * either file of a template/testcase pair to both files and queues one TestCaseExportRecord on the
 * job. The job later calls doExport, which pushes user, resource loader, metadata and base
 * contexts onto the shared ContextRegistry. It then creates a formatter per destination and test
 * case and calls exportTemplate, and pops the contexts at the end. exportTemplate writes into a
 * reference file through tonicFormat, which parses the template XML, runs the test case data
 * binding, serializes the combined root and formats it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.editor.ui.UIHolder;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingImpl;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.script.SystemEnvironmentPropertiesContext;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableDocumentNameContext;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.format.MTextFormatterFactoryTonic;
import de.dorrevia.mtext.tonic.format.MTextFormatterTonic;
import de.dorrevia.mtext.tonic.format.data.DocumentDataBindingExecutor;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.handlers.IUpdateReferencesHandler;
import de.dorrevia.mtext.workbench.common.handlers.UpdateReferencesHandler;
import de.dorrevia.mtext.workbench.common.handlers.UpdateReferencesReport;
import de.dorrevia.mtext.workbench.testuser.TestUserPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.fop.apps.FOPException;
import org.apache.fop.render.intermediate.IFException;
import org.apache.xmlgraphics.util.io.AbstractMultiOutputStream;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.SAXException;

/**
 * The fields are set once in the constructor and read by every TestCaseExportRecord this handler
 * creates, because the record is a non-static inner class that reaches mFactory, mDefaultLanguage
 * and mFormatterDestination.
 */
public class TonicTestcaseReferencesHandler implements IUpdateReferencesHandler {
	/**
	 * Built from the string form of the configuration's default locale and passed to every
	 * formatter that mFactory creates.
	 */
	private Language mDefaultLanguage;
	private MTextFormatterFactoryTonic mFactory;
	/**
	 * Optional; exportTestCase applies it to a formatter only when it is non-null.
	 */
	private Destination mFormatterDestination;

	/**
	 * The formatter configuration is requested with a null argument, and the same configuration
	 * supplies both the default locale and the factory setup, so both follow one configuration.
	 */
	public TonicTestcaseReferencesHandler() {
		DocumentUserInformationProvider testUserProvider = TestUserPlugin.getDefault().getTestUserProvider();
		FormatterConfiguration formatterConfiguration = UIHolder.getInstance().getFormatterConfiguration(null);
		Locale defaultLocale = formatterConfiguration.getGlobal().getDefaultLocale();
		mDefaultLanguage = Language.fromString(defaultLocale.toString());
		mFactory = new MTextFormatterFactoryTonic(formatterConfiguration, 
				UpdateReferencesHandler.getResourceProvider(),
				testUserProvider);
		mFormatterDestination = CommonPlugin.getInstance().getFormatterDestination();
	}

	@Override
	public ResourceType[] getResourceTypes() {
		// Both types are listed so that selecting either half of a template/testcase pair leads to
		// the same export.
		return new ResourceType[] { ResourceType.TONIC_TEMPLATE, ResourceType.TONIC_TESTCASE };
	}

	@Override
	public void handleFile(IFile file, List<IFile> processedFiles, UpdateReferencesHandler.UpdateReferencesJob job)
			throws ExecutionException {
		IFile testCaseFile = null;
		IFile templateFile = null;
		// The type is decided from the file name alone; a file of any other type returns at once
		// without being recorded in processedFiles.
		if (ResourceType.TONIC_TEMPLATE.equals(ResourceType.fromFilename(file.getName()))) {
			testCaseFile = TonicWorkbenchCommonUtils.getTestCaseFile(file);
			templateFile = file;
		} else if (ResourceType.TONIC_TESTCASE.equals(ResourceType.fromFilename(file.getName()))) {
			testCaseFile = file;
			templateFile = TonicWorkbenchCommonUtils.getTemplateFile(file);
		} else {
			return;
		}

		// processedFiles is keyed by the testcase file, so when a template and its testcase are
		// both selected, only the first of the two creates a batch and the second is skipped here.
		if (!processedFiles.contains(testCaseFile)) {
			processedFiles.add(testCaseFile);
			// Load the testcase definition from the testcase file.
			TestCases testCases = TonicWorkbenchCommonUtils.loadTestCases(testCaseFile);
			// Created lazily, so a testcase file in which no test case is marked for the
			// regression tool adds nothing to the job.
			TestCaseExportRecord testCaseBatch = null;

			java.util.Iterator<TestCase> tcIterator = testCases.getTestCases().iterator();
			while (tcIterator.hasNext()) {
				TestCase testcase = tcIterator.next();
				if (testcase.isIncludeInRegressionTool()) {
					if (testCaseBatch == null) {
						testCaseBatch = new TestCaseExportRecord(testCaseFile, templateFile);
					}
					testCaseBatch.addTestCase(testcase);
				}
			}
			if (testCaseBatch != null) {
				job.addExportBatch(testCaseBatch);
			}
		}
	}

	/**
	 * Formats the template using the specified formatter to the files
	 * of the given destination.
	 * @param formatter
	 *            The formatter to use.
	 * @param destination
	 *            The destination for whose display the formatter was
	 *            initialized.
	 * @param templateFile
	 *            The template file to format.
	 * @param exportFile
	 *            The file/directory to export to.
	 * @param fixedDate
	 *            A date to be used as current date (may be null).
	 * @param singlePageDestinationsList
	 *            The list of destinations that have been exported to multiple documents
	 *            so far. If necessary, this handler will add the destinations that currently
	 *            are processed to this list.
	 * @param monitor Monitor for showing progress.
	 * @param reporter The reporter for reference updates 
	 */
	public static void exportTemplate(MTextFormatterTonic formatter,
			Destination destination, IFile templateFile,
			TestCase testCase,
			IFile exportFile, Date fixedDate, List<Destination> singlePageDestinationsList,
			IProgressMonitor monitor, UpdateReferencesReport reporter) {
		// Every exception thrown while exporting is caught below and reported as
		// REFERENCE_CREATION_ERROR for this template and export file, so one failing test case
		// never stops the caller's loop.
		try {
			// Checked first so that a closed project fails before any output stream is opened.
			UpdateReferencesHandler.checkClosedProject(exportFile.getProject());

			AbstractMultiOutputStream outputStream;
			// The stream writes into exportFile and receives manageIgnoreList as a callback; after
			// formatting it can report that the output was split across several streams.
			outputStream = new UpdateReferencesHandler.MultiInputOutputStream(exportFile,
					UpdateReferencesHandler::manageIgnoreList, monitor);
			try {
				tonicFormat(formatter, templateFile, testCase, outputStream, fixedDate);
				// With multi-stream output the single exportFile is no longer the reference, so it
				// is deleted; a failed delete is only logged and still counts as success.
				if (outputStream.isMultiStreamOutput()) {
					// If we got several streams (in a multi stream output), we remember
					// the current destination and remove the original exportFile
					if (singlePageDestinationsList != null && !singlePageDestinationsList.contains(destination)) {
						singlePageDestinationsList.add(destination);
					}

					try {
						exportFile.delete(false, monitor);
					} catch (CoreException t) {
						StaticLoggerFactory.getLogger().error(t.getLocalizedMessage(), t);
					}
				}
			} finally {
				// Closed in finally, so a failed format still releases the stream before the outer
				// catch reports the error.
				outputStream.close();
			}
			// Success is reported only after the stream has closed without throwing.
			reporter.reportTonicReference(templateFile, exportFile);
		} catch (Exception t) {
			StaticLoggerFactory.getLogger().error(t.getLocalizedMessage(), t);
			reporter.reportTonicReference(templateFile, exportFile,
					UpdateReferencesReport.ErrorCode.REFERENCE_CREATION_ERROR, t.getLocalizedMessage());
		}
	}

	/**
	 * Formats the template using the specified formatter to output streams
	 * 
	 * @param formatter
	 *            The formatter to use.
	 * @param templateFile
	 *            The template file that should be formatted.
	 * @param testCase
	 *            The test case to be used in the output formatting.
	 * @param outputStream
	 *            The output stream to use.
	 * @throws FactoryConfigurationError
	 * @throws IOException
	 * @throws CoreException
	 * @throws InvalidFolderNameException
	 * @throws SAXException
	 */
	private static void tonicFormat(MTextFormatterTonic formatter,
			IFile templateFile,
			TestCase testCase, OutputStream outputStream, Date date)
			throws FactoryConfigurationError, IOException, IFException,
			CoreException, XMLStreamException,
			SerializationException, InvalidFolderNameException, SAXException {
		// The designer context can be absent from the registry, in which case the compute-all flag
		// is left alone.
		DesignerContext designer = (DesignerContext) ContextRegistry.getInstance().get(DesignerContext.class);

		// True only if this call switched compute-all off, so the finally block switches it back
		// on only in that case.
		boolean setComputeAll = false;
		if (designer != null && designer.needComputeAll()) {
			setComputeAll = true;
			ContentDesignerPlugin.getDefault().getDesignerSupport().setNeedComputeAll(false);
		}
		RootPartInstance testCaseInstance = null;

		try {
			// Get the root, create an on-demand root if we don't have it yet.
			Root root = testCase.getRoot();
			// A test case without a root gets a default one, so the builder below always receives
			// an element.
			if (root == null) {
				root = testCase.createDefaultRoot();
			}

			RootPart rootPart;
			// The template is parsed as UTF-8 XML into a RootPart; the XML reader is closed in its
			// own finally and the file stream by try-with-resources.
			try (InputStream templateStream = templateFile.getContents()) {
				XMLStreamReader streamReader = XMLInputFactory.newInstance()
						.createXMLStreamReader(templateStream, "UTF-8");
				try {
					Input input = new XMLStreamReaderInput(streamReader);
					Reader reader = new Reader();
					rootPart = (RootPart) reader.read(input, RootPart.class);
				} finally {
					streamReader.close();
				}
			}

			// Combines the test case's root element with the freshly read root part;
			// auto-instantiation is off because the instance is supplied from the test case below.
			Root.Builder builder = Root.builder();
			builder.setElement(root);
			builder.setRootPart(rootPart);
			builder.setAutoInstantiate(false);

			builder.setBase(BaseContext.checkBase(null));
			Root rootNew = (Root) builder.build();

			// Perform the testcase data binding
			RootPartInstance executedInstance = executeDataBinding(templateFile, rootNew.getRootPart(), testCase);
			if (executedInstance != null) {
				testCase.returnRootPartInstance(executedInstance);
			}

			// Replace the instance with the one from the test case
			testCaseInstance = testCase.getRootPartInstance();
			rootNew.changeRootPartInstance(testCaseInstance);

			// The root is serialized into a string, and its UTF-8 bytes become the Tonic content
			// passed to the formatter.
			Writer out = new StringWriter();
			XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);

			de.dorrevia.mtext.tonic.serialize.Writer writer = new de.dorrevia.mtext.tonic.serialize.Writer();
			writer.write(rootNew, new XMLStreamWriterOutput(streamWriter));

			Content content = new Content();
			content.setTonicContent(out.toString().getBytes(StandardCharsets.UTF_8));
			// Add the embedded objects, except the Tonic content itself
			EmbeddedObjects designerEmbeddedObjects = testCase.getEmbeddedObjects();
			Iterator<String> entryNames = designerEmbeddedObjects.getEntryNames();
			while (entryNames.hasNext()) {
				String entryName = entryNames.next();
				// The serialized root above already stands for the Tonic content, so the embedded
				// entry of that name is skipped to avoid replacing it.
				if ("/content.xml".equals(entryName)) {
					continue;
				}
				AbstractContentData entry = designerEmbeddedObjects.getEntry(entryName);
				content.setEntry(entryName, entry);
			}

			DocumentName docName = DocumentName.fromResourceName(templateFile.getFullPath().toString());
			DocumentMetadata metadata = new DocumentMetadata(docName, null);
			// The metadata is flagged as a regression test and named after the template's
			// workspace path.
			metadata.setRegressionTest(true);

			// Only a non-null date is set, so with a null date the formatter keeps whatever date
			// it already uses.
			if (date != null) {
				formatter.setFixedDate(date);
			}

			int pages = formatter.format(metadata, content,
					outputStream);
			// A result of zero pages is turned into a formatting error with an English and a
			// localized message, so exportTemplate reports it instead of treating an empty output
			// as success.
			if (pages == 0) {
				String message = MessageFormat.format("Formatting the document \"{0}\" did not produce any pages.", docName.getName());
				String localizedMessage = MessageFormat.format(Messages.getString("TestDestinationAction.ErrorEmptyDocument"), docName.getName());
				throw new MTextFormatException(MTextFormattingErrorType.POSTPROCESSOR_ERROR, message, localizedMessage);
			}
		} finally {
			// Runs even after a failure, so the test case's root gets its instance back once it
			// has been moved onto rootNew.
			if (testCaseInstance != null) {
				testCase.getRoot().changeRootPartInstance(testCaseInstance);
			}
			if (setComputeAll) {
				ContentDesignerPlugin.getDefault().getDesignerSupport().setNeedComputeAll(true);
			}
		}
	}

	/**
	 * Holds one template/testcase pair and the test cases of that pair that are marked for the
	 * regression tool, in file order; the job calls doExport on it later.
	 */
	private class TestCaseExportRecord implements UpdateReferencesHandler.IExportRecord {
		private IFile templateFile, testCaseFile;
		private List<TestCase> testCases;

		public TestCaseExportRecord(IFile tcFile, IFile tFile) {
			this.testCaseFile = tcFile;
			this.templateFile = tFile;
			testCases = new ArrayList<>();
		}

		public void addTestCase(TestCase testCase) {
			testCases.add(testCase);
		}

		public List<TestCase> getTestCases() {
			return testCases;
		}
		public IFile getTestCaseFile() {
			return testCaseFile;
		}
		public IFile getTemplateFile() {
			return templateFile;
		}

		/**
		 * Delegates with this record as the argument, so the export always uses the pair and test
		 * cases collected by handleFile.
		 */
		@Override
		public void doExport(Set<Destination> destinations, String pathFormat, Date fixedDate, IProgressMonitor monitor,
				UpdateReferencesReport reporter) {
			exportTestCase(this, destinations, pathFormat,
					fixedDate, monitor, reporter);
		}

		private void exportTestCase(TestCaseExportRecord exportRecord, Set<Destination> destinations, String pathFormat,
				Date fixedDate, IProgressMonitor monitor, UpdateReferencesReport reporter) {
			// The template path is the project-relative folder of the testcase file in OS path
			// form; together with the template name it feeds getReferenceFile.
			String templateName = TonicWorkbenchCommonUtils.getTemplateName(exportRecord.getTestCaseFile());
			String templatePath = exportRecord.getTestCaseFile().getProjectRelativePath().removeLastSegments(1).toOSString();
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

			// These four contexts are pushed before the loop and popped after it, so that template
			// loading, metadata and user lookups during formatting go through the workbench
			// resource provider.
			ContextRegistry.getInstance().push(UserInformation.class,
					new UserInformationProvider(CommonPlugin.getInstance().getDocumentUserInformationProvider()));

			IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
			ContextRegistry.getInstance().push(ResourceLoaderContext.class, new ResourceProviderResourceLoader(resourceProvider));
			ContextRegistry.getInstance().push(MetadataDefinitionProvider.class, new ResourceProviderMetadataDefinitionProvider(resourceProvider));

			// The base folder is the project name after two backslashes, e.g. project Demo gives
			// the folder path \\Demo, so relative resources in the template resolve within that
			// project.
			BaseContext baseContext = new BaseContext() {
				@Override
				protected FolderName getBase() {
					String project = exportRecord.getTestCaseFile().getProject().getName();
					return FolderName.fromPath("\\\\" + project);
				};
			};
			ContextRegistry.getInstance().push(BaseContext.class, baseContext);
			
			// A formatter or path error aborts the remaining test cases of the current destination
			// only; the loop then continues with the next destination.
			for (de.dorrevia.mtext.config.Destination destination : destinations) {
				try {
					for (TestCase testCase : exportRecord.getTestCases()) {
						// A new formatter is created for every destination and test case pair,
						// using the destination's renderer MIME type and the default language.
						MTextFormatterTonic formatter = mFactory.createFormatter(destination,
								destination.getRendererMimeType(), null, mDefaultLanguage);
						if (mFormatterDestination != null) {
							formatter.setFormatterDestination(mFormatterDestination);
						}

						// The reference file path is derived from pathFormat, the destination,
						// project name, template folder, template name and test case name; an
						// invalid result surfaces as IllegalArgumentException below.
						IFile refFile = UpdateReferencesHandler
								.getReferenceFile(pathFormat, destination,
								exportRecord.getTestCaseFile().getProject().getName(), templatePath, templateName,
								testCase.getName(), root);
						exportTemplate(formatter, destination, exportRecord.getTemplateFile(),
								testCase,
								refFile, fixedDate, null, monitor, reporter);
					}
				} catch (FOPException |IFException |ConfigurationException ex) {
					StaticLoggerFactory.getLogger().error(ex.getLocalizedMessage(), ex);
					reporter.reportTonicReference(exportRecord.getTemplateFile(), null,
							UpdateReferencesReport.ErrorCode.FORMATTER_ERROR, ex.getLocalizedMessage());
				} catch (IllegalArgumentException ex) {
					StaticLoggerFactory.getLogger().error(ex.getLocalizedMessage(), ex);
					// An unusable reference path is reported as EXPORT_PATH_ERROR, again without
					// an export file.
					reporter.reportTonicReference(exportRecord.getTemplateFile(), null,
							UpdateReferencesReport.ErrorCode.EXPORT_PATH_ERROR, ex.getLocalizedMessage());
				}
			}
			
			// Each pushed context is popped once, so the registry is left with the entries it held
			// before the export.
			ContextRegistry.getInstance().pop(UserInformation.class);
			ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
			ContextRegistry.getInstance().pop(MetadataDefinitionProvider.class);
			ContextRegistry.getInstance().pop(BaseContext.class);
		}
	}

	/**
	 * Executes the data binding for a test case.
	 *
	 * @param templateFile
	 *            The file for the template.
	 * @param rootPart
	 *            The root part to be bound.
	 * @param testCase
	 *            The test case whose data binding is executed.
	 * @return the executed root part instance
	 * @throws InvalidFolderNameException
	 * @throws SAXException
	 */
	private static RootPartInstance executeDataBinding(IFile templateFile, RootPart rootPart,
			TestCase testCase) throws InvalidFolderNameException, SAXException {
		// The data binding definition is loaded for the template's root part and wrapped in a
		// DocumentDataBindingImpl named after its template name.
		DataBindingDefinition rootPartDataBinding = TonicWorkbenchCommonUtils.loadDataBindingDefinition(templateFile, rootPart);

		DocumentDataBinding dataBinding = new DocumentDataBindingImpl(
				DocumentName.fromPath(rootPartDataBinding.getTemplateName()),
				rootPartDataBinding, CommonPlugin.getWorkbenchResourceProvider());

		// Scripts in the binding see the test case name as the document name, or null when no test
		// case is given.
		ContextRegistry.getInstance().push(SystemScriptableDocumentNameContext.class,
				new SystemScriptableDocumentNameContext(testCase != null ? testCase.getName() : null));
		// The environment context is pushed only under conditions, so the returned flag decides
		// whether the finally block pops it.
		boolean envContextPushed = pushSystemEnvironmentPropertiesContext();

		try {
			DocumentUserInformationProvider documentUserInformation = CommonPlugin.getInstance().getDocumentUserInformationProvider();
			// The current user's GUID is read from the same provider that is passed to the
			// executor.
			String guid = documentUserInformation.getCurrent().getGuid();

			// Fill the variables using the data binding definition from the test case
			if (testCase != null) {
				// Values from the test case fill the binding's properties before it runs; without
				// a test case the definition runs with the values it already has.
				TestCaseManager.fillDataBindingProperties(testCase, dataBinding);
			}

			// Execute the data binding
			DocumentDataBindingExecutor executor = new DocumentDataBindingExecutor();
			// The executor's result is the instance that tonicFormat hands back to the test case.
			return executor.getInstanceFromDataBinding(dataBinding, documentUserInformation, guid,
					CommonPlugin.getWorkbenchResourceProvider(), true);
		} catch (MTextException | IOException | IllegalStateException e) {
		} finally {
			ContextRegistry.getInstance().pop(SystemScriptableDocumentNameContext.class);
			if (envContextPushed) {
				ContextRegistry.getInstance().pop(SystemEnvironmentPropertiesContext.class);
			}
		}
		return null;
	}

	/**
	 * The environment properties context is pushed only when the configuration properties resource
	 * exists and loads without error, and only then is true returned.
	 */
	private static boolean pushSystemEnvironmentPropertiesContext() {
		// Properties.load reads the stream in the ISO 8859-1 encoding and yields string keys and
		// values.
		Properties envProperties = new Properties();
		try {
			IResource envPropertiesResource = CommonPlugin.getWorkbenchResourceProvider().loadResource(null,
					ConfigurationResourceUtils.CONFIGURATION_MTEXT_PROPERTIES_NAME,
					ResourceType.CONFIGURATION);
			// A missing configuration resource leaves the registry unchanged and returns false.
			if (envPropertiesResource != null) {
				try (InputStream envStream = envPropertiesResource.getStream()) {
					envProperties.load(envStream);
				}

				@SuppressWarnings({ "unchecked", "rawtypes" })
				Map<String, String> envPropertiesMap = (Map) envProperties;
				ContextRegistry.getInstance().push(SystemEnvironmentPropertiesContext.class,
						new SystemEnvironmentPropertiesContext(envPropertiesMap));
				return true;
			}
		} catch (IOException | ProviderException e) {
		}
		return false;
	}
}
