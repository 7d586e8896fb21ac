/*
 * Turns procedure commands into actions on a target window and keeps that window as shared state.
 * Operations that open or switch windows replace the target through setTargetWindow, and
 * subclasses learn of each change through targetWindowChanged. CUA menu items are configured
 * through setCuaProperty calls keyed by property names. Document creation reads a template, finds
 * its .BASE folder, puts a .BASE line for the base project in front of the template text, and
 * hands the content to the server-side provider. That provider call and the open and delete calls
 * retry for as long as UI.handleStorageException reports a storage error as handled. Failures
 * become OperationFailedException or ProcedureInterpretException, carrying localized messages that
 * start with the subclass's error prefix.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.resource.IContentDocumentResource;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.SignatureType;
import de.dorrevia.mtext.editor.ui.datamapping.DataMappingProvider;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.IImageResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;

abstract class AbstractProcedureInterpret {
	/**
	 * Written before the base project name as the first line of the text that createDocument
	 * builds; the trailing space separates the command from its argument.
	 */
	private static final String BASE_COMMAND = ".BASE ";

	/**
	 * Marks a CUA command value as a procedure name; setCuaCommand strips it, so "$Print" is
	 * stored as "Print".
	 */
	static final String COMMAND_DOLLAR = "$";

	/**
	 * Compared against the lower-cased value, so "EXEC Report" also matches and stores "Report";
	 * the original casing of the name is kept.
	 */
	private static final String COMMAND_EXEC = "exec ";

	/**
	 * Keys used with setCuaProperty by setCuaLabel and setCuaIcon; setCuaLabel writes the same
	 * text under Name and ShortDescription.
	 */
	private static final String NAME_PROPERTY = "Name";

	private static final String MNEMONIC_KEY_PROPERTY = "MnemonicKey";

	private static final String HINT_PROPERTY = "ShortDescription";

	private static final String ICON_PROPERTY = "SmallIcon";

	/**
	 * This key and the three below are the only properties that
	 * isExecuteProcedureActionDataProperty accepts.
	 */
	static final String EXTRA_PARAMETER_PROPERTY = "ExtraParameter";

	static final String PROCEDURE_BASE_PROPERTY = "ProcedureBase";

	static final String PROCEDURE_NAME_PROPERTY = "ProcedureName";

	static final String EXECUTE_COMMAND_PROPERTY = "ExecuteCommand";

	/**
	 * Every action and CUA change is forwarded to this window; it is replaced whenever an
	 * operation opens or switches to another window.
	 */
	private IProcedureTargetWindow mTargetWindow;

	/**
	 * Source of the localized texts that getMessage, formatMessage and formatError return.
	 */
	private final Localizator mLocalizator;

	/**
	 * Only read and written through getResultFolder and setResultFolder.
	 */
	private FolderName mResultFolder;

	/**
	 * True only for ExtraParameter, ProcedureName, ProcedureBase or ExecuteCommand; for example,
	 * "Name" yields false.
	 */
	static boolean isExecuteProcedureActionDataProperty(String property) {
		if (!EXTRA_PARAMETER_PROPERTY.equals(property) && !PROCEDURE_NAME_PROPERTY.equals(property)
				&& !PROCEDURE_BASE_PROPERTY.equals(property) && !EXECUTE_COMMAND_PROPERTY.equals(property))
			return false;
		return true;
	}

	AbstractProcedureInterpret(IProcedureTargetWindow target) {
		mTargetWindow = target;

		mLocalizator = Localizator.getInstance(ProcedureInterpretResources.class.getName());
	}

	IProcedureTargetWindow getTargetWindow() {
		return mTargetWindow;
	}

	/**
	 * Calls targetWindowChanged even when the same window is passed again, so subclasses are
	 * notified on every call.
	 */
	final void setTargetWindow(
			IProcedureTargetWindow targetWindow) {
		if (mTargetWindow != targetWindow) {
			mTargetWindow = targetWindow;
		}

		targetWindowChanged(targetWindow);
	}

	/**
	 * Called after every setTargetWindow, and again after a document has been opened in the target
	 * window.
	 */
	abstract void targetWindowChanged(
			IProcedureTargetWindow targetWindow);

	abstract void execute(FolderName folder, DocumentName name, Reader reader, ExecuteParameters parameters)
			throws ProcedureInterpretException;

	void resetCua() {
		IProcedureTargetWindow editor = getTargetWindow();
		editor.resetCua();
	}

	protected abstract String resolveResourceBundleString(String classicValue);

	/**
	 * Parses a label of the form "[icon,]text" in which an ampersand marks the mnemonic; for
	 * example, "12,&Open" sets icon "resource/app12.gif", Name and ShortDescription "Open", and
	 * mnemonic 'O'.
	 */
	void setCuaLabel(String cuaKey, String label) {
		IProcedureTargetWindow editor = getTargetWindow();
		int commaIdx = label.indexOf(',');
		// A comma only counts after the first character; if the part before it is not an integer,
		// the whole label, comma included, is kept and no icon is set.
		if (commaIdx > 0) {
			try {
				int iconNumber = Integer.parseInt(label.substring(0, commaIdx));
				label = label.length() > commaIdx ? label.substring(commaIdx + 1) : "";
				editor.setCuaProperty(cuaKey, ICON_PROPERTY, "resource/app" + iconNumber + ".gif");
			}
			catch (NumberFormatException e) {
				// NOP: leave label unchanged
			}
		}
		// Resolution runs after the icon prefix is removed but before the ampersand scan, so the
		// mnemonic comes from the resolved text.
		label = resolveResourceBundleString(label);

		int ampIdx = label.indexOf('&');
		char c = 0;
		// Only the first ampersand is removed; an ampersand that is the last character stays in
		// the label and yields no mnemonic.
		if (ampIdx > -1 && ampIdx < label.length() - 1) {
			c = label.charAt(ampIdx + 1);
			label = label.substring(0, ampIdx) + label.substring(ampIdx + 1);
		}

		editor.setCuaProperty(cuaKey, NAME_PROPERTY, label);
		// The value 0 means no mnemonic was found, and in that case MnemonicKey is left as it was.
		if (c != 0)
			editor.setCuaProperty(cuaKey, MNEMONIC_KEY_PROPERTY, c);
		editor.setCuaProperty(cuaKey, HINT_PROPERTY, label);
	}

	void setCuaExtraParameter(String cuaKey, String value) {
		IProcedureTargetWindow editor = getTargetWindow();
		editor.setCuaProperty(cuaKey, EXTRA_PARAMETER_PROPERTY, value);
	}

	/**
	 * Always records the base folder, then stores exactly one of ProcedureName (with the "$" or
	 * "exec " prefix removed) or ExecuteCommand (the value unchanged).
	 */
	void setCuaCommand(String cuaKey, FolderName base, String value) {
		IProcedureTargetWindow editor = getTargetWindow();

		editor.setCuaProperty(cuaKey, PROCEDURE_BASE_PROPERTY, base);
		if (value.startsWith(COMMAND_DOLLAR)) {
			editor.setCuaProperty(cuaKey, PROCEDURE_NAME_PROPERTY, value.substring(COMMAND_DOLLAR.length()));
		}
		else if (value.toLowerCase().startsWith(COMMAND_EXEC)) {
			editor.setCuaProperty(cuaKey, PROCEDURE_NAME_PROPERTY, value.substring(COMMAND_EXEC.length()));
		}
		else {
			editor.setCuaProperty(cuaKey, EXECUTE_COMMAND_PROPERTY, value);
		}
	}

	/**
	 * Accepts three icon forms: an "mtx:" path loaded as an image from the library configuration
	 * folder, an integer mapped to "resource/appN.gif", or any other string stored as given.
	 */
	void setCuaIcon(String cuaKey, String icon) {
		IProcedureTargetWindow editor = getTargetWindow();

		if (icon.startsWith("mtx:")) {
			UI ui = getTargetWindow().getUI();
			// substring(4) removes exactly the four-character "mtx:" prefix.
			DocumentName imageName = DocumentName.fromPath(icon.substring(4));
			FolderName base = FolderName.fromPath("\\library\\Configuration");
			try {
				IImageResource imageResource = (IImageResource) ui.getResourceProvider().loadResource(base, imageName,
						ResourceType.IMAGE);

				editor.setCuaProperty(cuaKey, ICON_PROPERTY, imageResource);
			}
			catch (ProviderException e) {
				// A failed image load only logs a debug message at level 2 and leaves the icon
				// property unset.
				Debug.message("Error reading image " + imageName + " (" + e.getMessage() + ")", 2);
			}
		}
		else {
			try {
				int iconNumber = Integer.parseInt(icon);
				editor.setCuaProperty(cuaKey, ICON_PROPERTY, "resource/app" + iconNumber + ".gif");
			}
			catch (NumberFormatException e) {
				editor.setCuaProperty(cuaKey, ICON_PROPERTY, icon);
			}
		}
	}

	void setCuaVisible(String cuaKey, boolean visible) {
		getTargetWindow().showCuaItem(cuaKey, visible);
	}

	/**
	 * Wraps an OperationFailedException into a ProcedureInterpretException that keeps its text and
	 * localized message; the dialog and exit methods below follow the same pattern.
	 */
	void showHelp(String topic) throws ProcedureInterpretException {
		try {
			getTargetWindow().performAction(ProcedureAction.HELP, topic, true);
		}
		catch (OperationFailedException e) {
			throw new ProcedureInterpretException(e.toString(), e.getLocalizedMessage(), e);
		}
	}

	@SuppressFBWarnings("SECPTI")
	void exportDocument(String fileName, ExportFileFormat format, String destination, PageRange pageRange, boolean open)
			throws OperationFailedException {

		// Packs file, format, page range, destination and open flag into one object, which becomes
		// the EXPORT action's argument.
		ExportFileInformation data =
				new ExportFileInformation(new File(fileName), format, pageRange, destination, open);
		IProcedureTargetWindow editor = getTargetWindow();
		editor.performAction(ProcedureAction.EXPORT, data, true);
	}

	/**
	 * Imports the external file into Content, reads its main content as UTF-8 to find the .BASE
	 * folder, then creates a new document from that same content under that folder.
	 */
	void importDocument(DocumentName name, File fileName, ExportFileFormat fmt, String password, boolean overwrite,
			boolean versioning)
			throws ProcedureInterpretException, IOException, OperationFailedException {
		IProcedureTargetWindow tw = getTargetWindow();

		Content content = tw.importFile(fileName, fmt);
		BufferedReader baseReader =
				new BufferedReader(CharsetHelper.newInputStreamReader(content.getMainContentStream(), "UTF-8"));
		FolderName base;
		// The reader is closed in finally, so the stream is released even when findBase fails;
		// base stays null when no .BASE line exists.
		try {
			base = findBase(baseReader, fileName.toString());
		}
		finally {
			baseReader.close();
		}

		createDocument(content, base, name, password, overwrite, versioning);
	}

	/**
	 * Syntax handler that only collects the base folder.
	 */
	private static class BaseSyntaxHanlder extends AbstractMTextDocumentSyntaxHandler {
		/**
		 * Set by handleBase; stays null until a .BASE command has been parsed.
		 */
		private FolderName mBase;

		@Override
		public void handleBase(FolderName base) throws MTextFormatException {
			mBase = base;
		}

		@Override
		public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
			return line;
		}

		public FolderName getBase() {
			return mBase;
		}
	}

	/**
	 * Reads line by line, parses the first BASE command it meets and returns that folder without
	 * reading further; returns null at end of input. The reader is not closed here, so callers
	 * close it.
	 */
	static FolderName findBase(BufferedReader templateText) throws IOException {
		BaseSyntaxHanlder handler = new BaseSyntaxHanlder();
		MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);

		String line;
		while ((line = templateText.readLine()) != null) {
			// Only lines starting with a dot are checked for a command.
			if (line.startsWith(".")) {
				MTextCommand cmd = MTextCommand.getCommand(line);
				if (MTextCommand.BASE.equals(cmd)) {
					parser.parseCommand(cmd, line);
					return handler.getBase();
				}
			}
		}

		return null;
	}

	/**
	 * Runs the same search, but turns a read error into an OperationFailedException whose
	 * localized TEMPLATE_NOT_FOUND message names the template.
	 */
	FolderName findBase(BufferedReader templateText, String templateName) throws OperationFailedException {
		try {
			return findBase(templateText);
		}
		catch (IOException e) {
			throw new OperationFailedException("Error reading template " + templateName + ".",
					formatError("TEMPLATE_NOT_FOUND", templateName), e);
		}
	}

	/**
	 * Data binding templates are passed on to executeDatabinding. For any other template, the
	 * document text is a ".BASE <project>" line followed by the template text, and the document
	 * base is the template's own .BASE folder if it has one, otherwise base.
	 */
	Editor createDocument(FolderName base, DocumentName name, DocumentName template,
			Collection<? extends IServerSideProvider.KeyValueInformation> dataSources,
			Collection<? extends IServerSideProvider.KeyValueInformation> parameters,
			String documentPassword, boolean overwrite, boolean versioning) throws OperationFailedException {

		if (template != null) {
			// For a template in a project subfolder, that project folder replaces the given base,
			// both for loading and for the generated .BASE line.
			if (template.getFolderName().isProjectSubfolder()) {
				base = template.getFolderName().getProjectFolder();
			}

			// The resource type is derived from the template's file name alone.
			ResourceType rt = ResourceType.fromFilename(template.getName());
			if (ResourceType.DOCUMENT_DATA_BINDING.equals(rt))
				return executeDatabinding(base, name, template, dataSources, parameters, documentPassword, overwrite,
						versioning);
		}

		Content templateData = null;

		// base is dereferenced here, so it may not be null; if it has no project name, no .BASE
		// line is written.
		String baseProject = base.getProjectName();
		FolderName documentBase = base;
		IDocumentResource templateResource = null;
		if (template != null) {
			UI ui = getTargetWindow().getUI();
			try {
				templateResource = ui.getResourceProvider().loadResource(base, template);
			}
			catch (ProviderException e) {
				throw new OperationFailedException("Error reading template " + template + ".",
						formatError("TEMPLATE_NOT_FOUND", template), e);
			}

			// The template text is read twice, each time through its own getTextContent call: here
			// to find .BASE, and later to copy it into the buffer.
			BufferedReader templateText = new BufferedReader(templateResource.getTextContent());
			try {
				FolderName templateBase = findBase(templateText, template.getFullName());
				if (templateBase != null) {
					documentBase = templateBase;
				}
			}
			finally {
				try {
					templateText.close();
				}
				catch (IOException e) {
					// NOP
				}
			}

			// Only content resources supply existing content such as embedded parts; in every
			// other case an empty Content is created below.
			if (templateResource instanceof IContentDocumentResource) {
				templateData = ((IContentDocumentResource) templateResource).getContent();
			}
		}

		if (templateData == null) {
			templateData = new Content();
		}

		// Puffer fuer das geladene Template
		CharArrayReaderWriter data = new CharArrayReaderWriter();
		String crlf = Constants.getSystemLineSeparator();

		try {
			if (baseProject != null) {
				// With baseProject "Sales", ".BASE Sales" followed by the system line separator
				// comes before the template lines.
				data.write(BASE_COMMAND + baseProject);
				data.write(crlf);
			}
			if (templateResource != null) {
				data.loadFrom(templateResource.getTextContent());
			}
		}
		catch (IOException e) {
			throw new OperationFailedException("Error reading template " + template + ".",
					formatError("TEMPLATE_NOT_FOUND", template), e);
		}

		data.flush();

		try {
			// An IO failure here is ignored, and the document is then created from whatever main
			// content templateData already holds.
			templateData.setMainContent(data.toReader(), "UTF-8");
		}
		catch (IOException e) {
			// NOP
		}

		return createDocument(templateData, documentBase, name, documentPassword, overwrite, versioning);
	}

	/**
	 * Loads the data binding for the template in the base project, lets the server-side provider
	 * run the data mapping, copies the resulting UTF-8 text and embedded objects into new Content,
	 * and creates the document from it. Each of the four caught failures is reported as
	 * TEMPLATE_NOT_FOUND.
	 */
	private Editor executeDatabinding(FolderName base, DocumentName name, DocumentName template,
			Collection<? extends IServerSideProvider.KeyValueInformation> datasources,
			Collection<? extends IServerSideProvider.KeyValueInformation> parameters,
			String documentPassword, boolean overwrite, boolean versioning) throws OperationFailedException {
		UI ui = getTargetWindow().getUI();
		IResourceProvider rp = ui.getResourceProvider();
		IServerSideProvider ssp = getTargetWindow().getServerSideProvider();

		DataMappingProvider dmp = new DataMappingProvider(ssp, rp, null, null);
		try {
			DocumentDataBinding dataBinding =
					dmp.getDataBinding(base.getProjectName(), template.getFullName(), false);

			EditorActionOpenData openData =
					ssp.performDatamapping(base.getProjectName(), name, datasources, parameters, dataBinding);

			Content content = new Content();
			SourceContent sourceContent = openData.getContent();
			content.setMainContent(sourceContent.getDocumentContent(), "UTF-8");
			sourceContent.getEmbeddedObjects().saveToContent(content);

			return createDocument(content, base, name, documentPassword, overwrite, versioning);
		}
		catch (DataBindingNotFoundException e) {
			throw new OperationFailedException("Error reading template " + template + ".",
					formatError("TEMPLATE_NOT_FOUND", template), e);
		}
		catch (MTextRuntimeException e) {
			throw new OperationFailedException("Error reading template " + template + ".",
					formatError("TEMPLATE_NOT_FOUND", template), e);
		}
		catch (MTextException e) {
			throw new OperationFailedException("Error reading template " + template + ".",
					formatError("TEMPLATE_NOT_FOUND", template), e);
		}
		catch (IOException e) {
			throw new OperationFailedException("Error reading template " + template + ".",
					formatError("TEMPLATE_NOT_FOUND", template), e);
		}
	}

	/**
	 * On a DocumentStorageException the UI receives params; if it reports the error as handled,
	 * the loop tries again with the name, password and overwrite flag params then holds, otherwise
	 * the exception is rethrown.
	 */
	private Editor createDocument(Content content, FolderName base, DocumentName name, String documentPassword,
			boolean overwrite, boolean versioning)
			throws OperationFailedException {
		Editor editor = getTargetWindow().getEditorWindow(true);
		// The new editor becomes the target before creation, so the following procedure commands
		// act on it.
		setTargetWindow(editor.getProcedureTarget());

		IServerSideProvider ssp = editor.getServerSideProvider();

		StorageOperationParameters params = new StorageOperationParameters(name, true);
		params.setPassword(documentPassword);
		params.setOverwrite(overwrite);

		for (;;) {
			EditorActionOpenData openData;
			try {
				// Activated resources are reset before each attempt, including retries.
				if (ssp instanceof IActivatingServerSideProvider) {
					((IActivatingServerSideProvider) ssp).resetActivatedResources();
				}
				openData = ssp.createDocument(null, base, params.getDocumentName(), null, content, null,
						params.getPassword(), params.isOverwrite(), versioning);
			}
			catch (DocumentStorageException e) {
				UI ui = editor.getUI();
				if (!ui.handleStorageException(StorageOperation.CREATE, editor, params, e)) {
					throw e;
				}
				continue;
			}

			// The editor opens the created data, then subclasses are notified and the editor is
			// returned.
			editor.performAction(EditorAction.OPEN, openData, false);

			targetWindowChanged(getTargetWindow());

			return editor;
		}
	}

	/**
	 * If the document is already open, that editor becomes the target and gets focus. Otherwise a
	 * new editor window becomes the target, and the document is then opened through the
	 * server-side provider with the same retry loop as creation.
	 */
	void openDocument(DocumentName documentName, String password, boolean readOnly, boolean versioning)
			throws OperationFailedException {
		UI ui = getTargetWindow().getUI();

		Editor editor = ui.findEditorWindow(documentName);
		if (editor != null) {
			setTargetWindow(editor.getProcedureTarget());
			editor.requestFocus();

			Document document = editor.getDocument();
			// Switching versioning on ends the call without reloading the document.
			if (versioning && !document.isVersioning()) {
				document.setProperty(DocumentProperty.VERSIONING, Boolean.TRUE, true);
				return;
			}

			// Returns when the editor is closing or when its protection already matches the
			// requested mode; otherwise it checks for unsaved changes and then reopens the
			// document in the other mode.
			if (editor.isOnCloseExecuting() || document.isProtected() == readOnly)
				return;

			editor.performAction(EditorAction.CHECK_SAVE_CHANGES, null);
		}
		else {
			editor = getTargetWindow().getEditorWindow(true);
			setTargetWindow(editor.getProcedureTarget());
		}

		IServerSideProvider server = getTargetWindow().getServerSideProvider();

		StorageOperationParameters params = new StorageOperationParameters(documentName, true);
		params.setPassword(password);

		for (;;) {
			EditorActionOpenData openData;
			try {
				// Opens read-only when either the caller's flag or params.isReadOnly() is set.
				openData = server.openDocument(params.getDocumentName(), params.getPassword(), readOnly || params.isReadOnly());
			}
			catch (DocumentStorageException e) {
				// The operation kind given to the UI follows the caller's readOnly flag only.
				StorageOperation op = readOnly ? StorageOperation.OPEN_READ_ONLY : StorageOperation.OPEN_READ_WRITE;
				if (!ui.handleStorageException(op, getTargetWindow(), params, e)) {
					throw e;
				}
				continue;
			}
			boolean versioningModified = false;
			// Versioning is decided from the opened data before OPEN, and set on the document only
			// after it is open; updateActions then refreshes the window's actions.
			if (versioning && !Boolean.TRUE.equals(openData.getDocumentPropertyValue(DocumentProperty.VERSIONING))) {
				versioningModified = true;
			}

			getTargetWindow().performAction(ProcedureAction.OPEN, openData, true);
			targetWindowChanged(getTargetWindow());

			if (versioningModified) {
				Document document = getTargetWindow().getDocument();
				document.setProperty(DocumentProperty.VERSIONING, Boolean.TRUE, true);
				getTargetWindow().updateActions();
			}
			break;
		}
	}

	/**
	 * If an editor holds the document, that editor deletes it and is told to confirm unless the
	 * delete is forced. Otherwise the user is asked first unless forced, answering no aborts with
	 * OperationAbortedException, and the delete is retried while the UI handles storage errors.
	 */
	void deleteDocument(DocumentName name, String documentPassword, boolean forcedDelete)
			throws OperationFailedException {
		IProcedureTargetWindow targetWindow = getTargetWindow();
		UI ui = targetWindow.getUI();
		Editor editor = ui.findEditorWindow(name);
		if (editor == null) {
			if (!forcedDelete
					&& !targetWindow.yesNoConfirm(ui.formatMessage("CONFIRM_DELETE_DOCUMENT", name),
							"confirmdeletedocument.htm", 8)) {
				throw new OperationAbortedException();
			}
			IServerSideProvider ssp = targetWindow.getServerSideProvider();
			StorageOperationParameters params = new StorageOperationParameters(name, true);
			params.setPassword(documentPassword);
			for (;;) {
				try {
					ssp.deleteDocument(params.getDocumentName(), params.getPassword());
					break;
				}
				catch (DocumentStorageException e) {
					if (!ui.handleStorageException(StorageOperation.DELETE, targetWindow, params, e)) {
						throw e;
					}
				}
			}
		}
		else {
			editor.performAction(EditorAction.DELETE_DOCUMENT, Boolean.valueOf(!forcedDelete), false);
		}
	}

	void showSignatureDialog(SignatureType type) throws ProcedureInterpretException {
		try {
			getTargetWindow().performAction(ProcedureAction.INSERT_SIGNATURE_DIALOG, type, false);
		}
		catch (OperationFailedException e) {
			throw new ProcedureInterpretException(e.toString(), e.getLocalizedMessage(), e);
		}
	}

	void showSpellingDialog() throws ProcedureInterpretException {
		try {
			getTargetWindow().performAction(ProcedureAction.SPELLCHECK_DIALOG, null, false);
		}
		catch (OperationFailedException e) {
			throw new ProcedureInterpretException(e.toString(), e.getLocalizedMessage(), e);
		}
	}

	void showDocumentInformationDialog() throws ProcedureInterpretException {
		try {
			getTargetWindow().performAction(ProcedureAction.DOCUMENT_PROPERTIES_DIALOG, null, true);
		}
		catch (OperationFailedException e) {
			throw new ProcedureInterpretException(e.toString(), e.getLocalizedMessage(), e);
		}
	}

	void exitEditor() throws ProcedureInterpretException {
		try {
			getTargetWindow().performAction(ProcedureAction.EXIT, null, false);
		}
		catch (OperationFailedException e) {
			throw new ProcedureInterpretException(e.toString(), e.getLocalizedMessage(), e);
		}
	}

	void executeProgram(String program, String parameters) throws OperationFailedException {
		ProgramExecutionData.KernelPgmExecutionData data =
				new ProgramExecutionData.KernelPgmExecutionData(program, parameters);

		getTargetWindow().performAction(ProcedureAction.EXECUTE_PROGRAM, data, true);
	}

	void executeProgramHost(String program, String parameters, boolean forceOverwrite)
			throws OperationFailedException {
		// Unlike executeProgram, passes true and forceOverwrite as extra constructor arguments;
		// both variants use the EXECUTE_PROGRAM action.
		ProgramExecutionData.KernelPgmExecutionData data =
				new ProgramExecutionData.KernelPgmExecutionData(program, parameters, true, forceOverwrite);

		getTargetWindow().performAction(ProcedureAction.EXECUTE_PROGRAM, data, true);
	}

	void executeJavaProgram(String className, String[] parameters, String[] aposParameters, FolderName projectFolder)
			throws OperationFailedException {
		ProgramExecutionData.JavaPgmExecutionData data =
				new ProgramExecutionData.JavaPgmExecutionData(className, parameters, aposParameters, projectFolder);

		getTargetWindow().performAction(ProcedureAction.EXECUTE_PROGRAM, data, true);
	}

	EditorExplainResult showModelDialogs() throws OperationFailedException {
		// The cast requires EXPLAIN to return an EditorExplainResult or null.
		return (EditorExplainResult) getTargetWindow().performAction(ProcedureAction.EXPLAIN, null, false);
	}

	EditorExplainResult showActiveHelp(FolderName base, String model) throws OperationFailedException {
		ActiveHelpExecutionData data = new ActiveHelpExecutionData(base, model);

		return (EditorExplainResult) getTargetWindow().performAction(ProcedureAction.ACTIVE_HELP, data, false);
	}

	void showDocumentList(FolderName folder, String mapSearch) throws OperationFailedException {
		DocumentListWindow lw = (DocumentListWindow) getTargetWindow()
				.performAction(ProcedureAction.SHOW_DOCUMENT_LIST, folder, false);

		// A returned list window becomes the target; null leaves the current target in place.
		if (lw != null) {
			setTargetWindow(lw.getProcedureTarget());
		}
	}

	/**
	 * Throws ProcedureOperationNeedsDocument unless the target is an editor window holding a
	 * document; otherwise it returns without doing anything.
	 */
	void checkInDocument() throws ProcedureInterpretException {
		IProcedureTargetWindow targetWindow = getTargetWindow();
		if (!WindowType.EDITOR.equals(targetWindow.getWindowType()) || targetWindow.getDocument() == null)
			throw new ProcedureOperationNeedsDocument();
	}

	/**
	 * Prepended by every formatError variant to the localized message text.
	 */
	abstract String getErrorPrefix();

	String getMessage(String messageId) {
		return mLocalizator.getString(messageId, false);
	}

	String formatMessage(String messageId, Object params[]) {
		return mLocalizator.formatString(messageId, params);
	}

	String formatMessage(String messageId, Object param) {
		return formatMessage(messageId, new Object[] { param });
	}

	String formatError(String messageId) {
		return getErrorPrefix() + getMessage(messageId);
	}

	String formatError(String messageId, Object[] params) {
		return getErrorPrefix() + formatMessage(messageId, params);
	}

	String formatError(String messageId, Object param) {
		return formatError(messageId, new Object[] { param });
	}

	/**
	 * Builds an exception that holds the original message, the localized text for messageId and
	 * the command line being run.
	 */
	public ProcedureInterpretException procedureInterpretException(String commandLine, String originalMessage,
			String messageId) {
		return new ProcedureInterpretException(originalMessage, getMessage(messageId), commandLine);
	}

	public ProcedureInterpretException procedureInterpretException(String commandLine, String originalMessage,
			String messageId, Object param) {
		return new ProcedureInterpretException(originalMessage, formatMessage(messageId, param), commandLine);
	}

	public ProcedureInterpretException procedureInterpretException(String commandLine, String originalMessage,
			String messageId, Object[] params) {
		return new ProcedureInterpretException(originalMessage, formatMessage(messageId, params), commandLine);
	}

	boolean yesNoConfirm(String message, String helpId, int defaultButton) {
		return getTargetWindow().yesNoConfirm(message, helpId, defaultButton);
	}

	public FolderName getResultFolder() {
		return mResultFolder;
	}

	public void setResultFolder(FolderName resultFolder) {
		mResultFolder = resultFolder;
	}
}
