package de.dorrevia.stubs.docserver;

import de.dorrevia.mtext.clientserver.DocumentLinesData;
import de.dorrevia.mtext.clientserver.PrintErrorResult;
import de.dorrevia.mtext.clientserver.PrintErrorResultSet;
import de.dorrevia.mtext.clientserver.TaskData;
import de.dorrevia.mtext.clientserver.TaskExecuteDocumentData;
import de.dorrevia.mtext.clientserver.TaskGetPrintLstData;
import de.dorrevia.mtext.clientserver.TaskGetTempPrintLstData;
import de.dorrevia.mtext.clientserver.TaskResultPrintLst;
import de.dorrevia.mtext.clientserver.TaskResultExecuteDocument;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6Configuration;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.editor.ui.DocumentFactory;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.clientserver.TaskDocumentOpData;
import de.dorrevia.mtext.clientserver.TaskExecuteDataProvisioningData;
import de.dorrevia.mtext.clientserver.TaskExportDocumentData;
import de.dorrevia.mtext.clientserver.TaskGetDocumentVersionDiffData;
import de.dorrevia.mtext.clientserver.TaskPrintDocumentData;
import de.dorrevia.mtext.clientserver.TaskResolveDocumentData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultContent;
import de.dorrevia.mtext.clientserver.TaskResultDocument;
import de.dorrevia.mtext.clientserver.TaskResultExecuteDataProvisioning;
import de.dorrevia.mtext.clientserver.TaskResultExportDocument;
import de.dorrevia.mtext.clientserver.TaskResultPrintDocumentOp;
import de.dorrevia.mtext.clientserver.TaskWithDirtyContentData;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.config.DestinationConfiguration;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.MTextFormatter;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.server.ExternalDataProvisioningService;
import de.dorrevia.mtext.server.ExternalDocumentDiffService;
import de.dorrevia.mtext.server.ExternalFormatterService;
import de.dorrevia.mtext.server.ExternalFormatterServiceProvider;
import de.dorrevia.mtext.server.ExternalResolveDocumentModelService;
import de.dorrevia.mtext.server.Formatter;
import de.dorrevia.mtext.server.userinfo.MUserDocumentUserInformationProvider;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.muser.api.Participant;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Part of the document server STAND-IN (see DocServer): hands the tasks that the server's own
 * services do to the project's code, loaded as the server loads them (java.util.ServiceLoader, the
 * services' own registrations). Print and export of a Tonic document go through the formatter
 * services (093's TonicFormatterService and its JavaFormatter), of a classic document through the
 * project's MTextFormatterFactory (a print list, the preview's output, is formatted into a stream
 * as an export); data provisioning, model resolution and the diff of two versions
 * of a Tonic document through the provisioning, resolve and diff services. Formatting reads its
 * configuration and resources from the library ("Configuration/mtext.conf.xml").
 */
class ServerServices
{
	private static final int RC_DOCUMENT_NOT_FOUND = TaskHandler.RC_DOCUMENT_NOT_FOUND;
	private static final int RC_ERROR = TaskHandler.RC_ERROR;
	/** The code the formatter reports its failures with. */
	private static final int RC_FORMATTING_ERROR = 1015;

	private final DocStore mStore;
	private final Function<TaskDocumentOpData, DocStore.Document> mDocuments;
	private final Supplier<IResourceProvider> mLibrary;
	/** The library's resources as the store reads them; null when there is none. */
	private final Library mLibraryFolder;
	private final Participant mParticipant;
	private final List<ExternalFormatterService> mFormatterServices = new ArrayList<>();
	private final List<ExternalDataProvisioningService> mProvisioningServices = new ArrayList<>();
	private final List<ExternalResolveDocumentModelService> mResolveServices = new ArrayList<>();
	private final List<ExternalDocumentDiffService> mDiffServices = new ArrayList<>();
	private MTextFormatterFactory mFactory;

	ServerServices(DocStore store, Function<TaskDocumentOpData, DocStore.Document> documents, Library libraryFolder,
			Supplier<IResourceProvider> library, String user, String userGuid)
	{
		mStore = store;
		mDocuments = documents;
		mLibraryFolder = libraryFolder;
		mLibrary = library;
		mParticipant = new Participant()
		{
			@Override
			public String getUID()
			{
				return userGuid;
			}

			@Override
			public String getName()
			{
				return user;
			}
		};
		for (ExternalFormatterServiceProvider provider : ServiceLoader.load(ExternalFormatterServiceProvider.class))
			mFormatterServices.add(provider.createService(this::formatterFactory));
		ServiceLoader.load(ExternalDataProvisioningService.class).forEach(mProvisioningServices::add);
		ServiceLoader.load(ExternalResolveDocumentModelService.class).forEach(mResolveServices::add);
		ServiceLoader.load(ExternalDocumentDiffService.class).forEach(mDiffServices::add);
	}

	/**
	 * The answer to a task that is the services' to do; null for any other task.
	 */
	TaskResult execute(TaskData task) throws Exception
	{
		// export is a print task too
		if (task instanceof TaskExportDocumentData)
			return export((TaskExportDocumentData) task);
		// the print list is a print task too: the preview's output, not a print
		if (task instanceof TaskGetPrintLstData || task instanceof TaskGetTempPrintLstData)
			return printList((TaskPrintDocumentData) task);
		if (task instanceof TaskPrintDocumentData)
			return print((TaskPrintDocumentData) task);
		if (task instanceof TaskExecuteDataProvisioningData)
			return provision((TaskExecuteDataProvisioningData) task);
		if (task instanceof TaskResolveDocumentData)
			return resolve((TaskResolveDocumentData) task);
		if (task instanceof TaskGetDocumentVersionDiffData)
			return diff((TaskGetDocumentVersionDiffData) task);
		// the temporary document's task is one too
		if (task instanceof TaskExecuteDocumentData)
			return executeModels((TaskExecuteDocumentData) task);
		return null;
	}

	/**
	 * Drops the formatter factory and the library's resources kept with their parsed forms: the
	 * next formatting reads the library's configuration again.
	 */
	synchronized void clearCache()
	{
		mFactory = null;
		if (mLibrary.get() != null)
			mLibrary.get().dropCaches();
	}

	/** The formatter factory of the library's configuration, made once (until the cache is cleaned). */
	synchronized MTextFormatterFactory formatterFactory(Date validAt) throws ConfigurationException
	{
		IResourceProvider library = mLibrary.get();
		if (library == null)
			throw new ConfigurationException("The document server stand-in was started without a library");
		if (mFactory == null)
			mFactory = new MTextFormatterFactory(library, null,
					new ResourceProviderFormatterConfigurationProvider(library).getFormatterConfiguration());
		return mFactory;
	}

	private DocumentUserInformationProvider userInformation()
	{
		return new MUserDocumentUserInformationProvider(mParticipant, null);
	}

	/**
	 * The content a task works on: the one it sends, else the library's resource or the stored
	 * document's; null when none.
	 */
	private DocumentLinesData lines(TaskDocumentOpData task) throws Exception
	{
		if (task instanceof TaskWithDirtyContentData)
			return ((TaskWithDirtyContentData) task).getLines();
		if (mLibraryFolder != null && Library.contains(task.getFolder()))
		{
			Library.Entry entry = mLibraryFolder.read(task.getFolder(), task.getDocument());
			if (entry == null)
				return null;
			// a Tonic template or model is the content's Tonic part, any other resource its main text
			ResourceType type = entry.info.getResourceType();
			Content content = new Content();
			if (type == ResourceType.TONIC_TEMPLATE || type == ResourceType.TONIC_MODEL)
				content.setTonicContent(entry.content);
			else
				content.setMainContentBytes(entry.content);
			DocumentLinesData lines = new DocumentLinesData();
			lines.setCompressedContent(content.getCompressedDataBytes());
			return lines;
		}
		DocStore.Document document = mDocuments.apply(task);
		if (document == null || document.latest() == null)
			return null;
		DocumentLinesData lines = new DocumentLinesData();
		lines.setCompressedContent(document.latest());
		return lines;
	}

	private static DocumentMetadata metadata(TaskDocumentOpData task)
	{
		FolderName folder = task.getFolder() == null ? FolderName.EMPTY : FolderName.fromPath(task.getFolder());
		return new DocumentMetadata(new DocumentName(folder, task.getDocument()), new MultiProperties());
	}

	/** The formatter service that takes the content, or null for a classic document. */
	private ExternalFormatterService formatterService(Content content)
	{
		for (ExternalFormatterService service : mFormatterServices)
			if (service.accepts(content))
				return service;
		return null;
	}

	private TaskResult export(TaskExportDocumentData task) throws Exception
	{
		TaskResultExportDocument result = new TaskResultExportDocument(TaskHandler.name(task));
		DocumentLinesData lines = lines(task);
		if (lines == null)
			return TaskHandler.error(result, RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		// an export that names no destination goes to the configuration's export destination of its
		// format ("export-application/pdf"), as the web back end and the designer name them
		String destination = task.getDestinationName() != null ? task.getDestinationName()
				: DestinationConfiguration.DESTINATION_EXPORT_PREFIX + task.getTargetFormat();
		// a target format that names a configured destination ("pdf", as the web back end hands on a
		// destination without the "export-" prefix) is that destination's renderer type
		String targetFormat = task.getTargetFormat();
		Destination named = targetFormat == null ? null
				: formatterFactory(null).getConfiguration().tryGetDestination(targetFormat);
		if (named != null)
			targetFormat = named.getRendererMimeType();
		ExternalFormatterService service = formatterService(lines.getContent());
		if (service != null)
		{
			Formatter formatter = service.createFormatter(null, mParticipant, null, null, null);
			formatter.setPageRange(task.getPageRange());
			formatter.setExportStructureType(task.getExportStructureType());
			formatter.format(task, null, lines, true, destination, targetFormat, result, metadata(task));
			result.setDataStream(formatter.getFormattedData());
			result.setDocumentStructure(formatter.getStructure());
			return result;
		}
		MTextFormatter formatter = formatterFactory(null).newFormatter(userInformation(), destination);
		String format = targetFormat == null ? formatter.getDestination().getRendererMimeType() : targetFormat;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Object> errors = new ArrayList<>();
		result.setNumberOfPages(formatter.format(new SourceContent(lines.getContent(), mLibrary.get()), metadata(task),
				out, format, errors));
		result.setData(out.toByteArray());
		return errors.isEmpty() ? result : TaskHandler.error(result, RC_FORMATTING_ERROR, errors.toString());
	}

	private TaskResult print(TaskPrintDocumentData task) throws Exception
	{
		TaskResultPrintDocumentOp result = new TaskResultPrintDocumentOp(TaskHandler.name(task));
		result.setPrinterName(task.getPrinterName());
		DocumentLinesData lines = lines(task);
		if (lines == null)
			return TaskHandler.error(result, RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		ExternalFormatterService service = formatterService(lines.getContent());
		if (service != null)
		{
			service.createFormatter(null, mParticipant, null, null, null).print(task, null, lines, false, result,
					metadata(task));
			return result;
		}
		List<Object> errors = new ArrayList<>();
		if (task.isValidation())
		{
			// formatted for the preview, without output: the formatting errors are the validation's
			formatterFactory(null).newFormatter(userInformation(), DestinationConfiguration.DESTINATION_PREVIEW)
					.formatView(new SourceContent(lines.getContent(), mLibrary.get()), metadata(task), errors);
			PrintErrorResultSet errorSet = new PrintErrorResultSet();
			for (Object error : errors)
				errorSet.addError(printError(error));
			result.setErrorSet(errorSet);
			return result;
		}
		// the destination's post processor takes the output
		MTextFormatter formatter = formatterFactory(null).newFormatter(userInformation(), task.getPrinterName());
		result.setNumberOfPages(formatter.format(new SourceContent(lines.getContent(), mLibrary.get()), metadata(task),
				errors));
		// the post processor's results (the file written, ...), as the Tonic formatter hands them on
		for (Map.Entry<String, Object> entry : formatter.getExtensionContext().getResultEntries().entrySet())
			result.addPrintResult(entry.getKey(), entry.getValue());
		return errors.isEmpty() ? result : TaskHandler.error(result, RC_FORMATTING_ERROR, errors.toString());
	}

	/**
	 * The output of the destination the task names ("preview" for the Documents view; the MFD
	 * destination when it names one) in that destination's format, formatted into a stream as an
	 * export is, and handed back as the print list's data.
	 */
	private TaskResult printList(TaskPrintDocumentData task) throws Exception
	{
		TaskResultPrintLst result = new TaskResultPrintLst(TaskHandler.name(task));
		result.setPrinterName(task.getPrinterName());
		DocumentLinesData lines = lines(task);
		if (lines == null)
			return TaskHandler.error(result, RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		String destination = task.getMfdDestinationName() != null ? task.getMfdDestinationName()
				: task.getPrinterName() != null ? task.getPrinterName() : DestinationConfiguration.DESTINATION_PREVIEW;
		ExternalFormatterService service = formatterService(lines.getContent());
		if (service != null)
		{
			Formatter formatter = service.createFormatter(null, mParticipant, null, null, null);
			formatter.format(task, null, lines, true, destination, null, result, metadata(task));
			result.setDataStream(formatter.getFormattedData());
			return result;
		}
		MTextFormatter formatter = formatterFactory(null).newFormatter(userInformation(), destination);
		if (task.getAdditionalDestinationsNames() != null)
			formatter.setAdditionalDestinationsNames(task.getAdditionalDestinationsNames().toArray(new String[0]));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Object> errors = new ArrayList<>();
		result.setNumberOfPages(formatter.format(new SourceContent(lines.getContent(), mLibrary.get()), metadata(task), out, errors));
		result.setDataStream(out);
		if (errors.isEmpty())
			return result;
		// the client reads the formatting errors from the error set when the return code is set
		PrintErrorResultSet errorSet = new PrintErrorResultSet();
		for (Object error : errors)
			errorSet.addError(printError(error));
		result.setErrorSet(errorSet);
		return TaskHandler.error(result, RC_FORMATTING_ERROR, errors.toString());
	}

	private static PrintErrorResult printError(Object error)
	{
		PrintErrorResult printError = new PrintErrorResult();
		printError.setErrorNumber(error instanceof MTextFormatException
				? ((MTextFormatException) error).getIdent().ordinal() : MTextFormattingErrorType.UNKNOWN.ordinal());
		printError.setMessage(String.valueOf(error instanceof Throwable ? ((Throwable) error).getMessage() : error));
		return printError;
	}

	private TaskResult provision(TaskExecuteDataProvisioningData task) throws Exception
	{
		TaskResultExecuteDataProvisioning result = new TaskResultExecuteDataProvisioning(TaskHandler.name(task));
		if (mProvisioningServices.isEmpty())
			return TaskHandler.error(result, RC_ERROR, "No data provisioning service");
		result.setData(mProvisioningServices.get(0).executeDataProvisioning(task, mLibrary.get()));
		return result;
	}

	/** The content of a stored version; null when the document or the version is missing. */
	private Content version(TaskGetDocumentVersionDiffData.VersionData version)
	{
		DocStore.Document document = mStore.getDocument(version.getDocument());
		byte[] bytes = document == null ? null : document.version(version.getVersion());
		if (bytes == null)
			return null;
		DocumentLinesData lines = new DocumentLinesData();
		lines.setCompressedContent(bytes);
		return lines.getContent();
	}

	/**
	 * The new version prepared for showing its differences to the old one, as the content of a
	 * document result.
	 */
	private TaskResult diff(TaskGetDocumentVersionDiffData task) throws Exception
	{
		TaskResultDocument result = new TaskResultDocument(TaskHandler.name(task));
		Content document = version(task.getDocumentNew());
		Content reference = version(task.getDocumentOld());
		if (document == null || reference == null)
			return TaskHandler.error(result, RC_DOCUMENT_NOT_FOUND, "Document version not found");
		for (ExternalDocumentDiffService service : mDiffServices)
			if (service.accepts(document, reference))
			{
				List<Exception> errors = new ArrayList<>();
				Content diff = service.prepareDocumentDiff(document, reference, errors, mLibrary.get(),
						userInformation(), Locale.ENGLISH);
				if (!errors.isEmpty())
					return TaskHandler.error(result, RC_ERROR, errors.toString());
				result.setContent(content(diff));
				return result;
			}
		return null;
	}

	private static TaskResultContent content(Content content) throws Exception
	{
		TaskResultContent result = new TaskResultContent();
		result.setCompressedContent(content.getCompressedDataBytes());
		return result;
	}

	/** The document with its models resolved, as the content of a document result. */
	private TaskResult resolve(TaskResolveDocumentData task) throws Exception
	{
		TaskResultDocument result = new TaskResultDocument(TaskHandler.name(task));
		DocumentLinesData lines = lines(task);
		if (lines == null)
			return TaskHandler.error(result, RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		for (ExternalResolveDocumentModelService service : mResolveServices)
			if (service.accepts(lines.getContent()))
			{
				List<Exception> errors = new ArrayList<>();
				Content resolved = service.resolveDocumentModels(lines.getContent(), task.isRecursive(),
						errors, mLibrary.get(), userInformation());
				if (!errors.isEmpty())
					return TaskHandler.error(result, RC_ERROR, errors.toString());
				result.getDocHeader().setName(task.getDocument());
				result.getDocHeader().setBase(task.getFolder());
				result.setContent(content(resolved));
				return result;
			}
		return null;
	}

	/**
	 * The classic document with its models executed, as the workbench's Create Document launch
	 * executes them: the classic core loads it with its commands inserted (the models' results in
	 * place), reading the models ("#name", files "#name.mtxm") from the library, and writes it back
	 * as its lines. A Tonic document has no classic models: it is answered as it is.
	 */
	private TaskResult executeModels(TaskExecuteDocumentData task) throws Exception
	{
		TaskResultExecuteDocument result = new TaskResultExecuteDocument(TaskHandler.name(task));
		DocumentLinesData lines = lines(task);
		if (lines == null)
			return TaskHandler.error(result, RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		if (lines.getContent().hasTonicContent())
		{
			result.setContent(content(lines.getContent()));
			return result;
		}
		IResourceProvider library = mLibrary.get();
		DocumentFactory factory = new DocumentFactory()
		{
			@Override
			protected boolean getInsertCommands()
			{
				return true;
			}

			@Override
			public IResourceProvider getResourceProvider()
			{
				return library;
			}
		};
		// the models the document marks for execution (.XON) are written as their results, all levels
		factory.setResolveModels(Boolean.TRUE);
		List<Object> errors = new ArrayList<>();
		de.dorrevia.mtext.editor.model.Document document = factory.loadDocumentStream(userInformation(),
				metadata(task).getDocumentName(), new SourceContent(lines.getContent(), library), "", errors, null);
		// a font substitution is the font warning handler's warning, as in the Create Document launch's editor
		errors.removeIf(error -> error instanceof MTextFormatException
				&& ((MTextFormatException) error).getIdent() == MTextFormattingErrorType.FONT_NOT_FOUND);
		if (!errors.isEmpty())
			return TaskHandler.error(result, RC_FORMATTING_ERROR, errors.toString());
		UI ui = factory.getUI();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		Writer out = new OutputStreamWriter(text, StandardCharsets.UTF_8);
		ui.createRawWriter(new MTextDocumentWriter6Configuration("UTF-8", ui.getGlobalSettings(), "\n"))
				.saveDocument(document, out);
		out.flush();
		Content executed = lines.getContent();
		executed.setMainContentBytes(text.toByteArray());
		result.setContent(content(executed));
		return result;
	}
}
